package com.m404.app.ui.admin

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.NotificationsNone
import androidx.compose.material3.Card
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExposedDropdownMenuBoxScope
import androidx.compose.material3.ExposedDropdownMenuDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.m404.app.R
import com.m404.app.network.TorAwareHttpClient
import com.m404.app.ui.components.ApiErrorView
import com.m404.app.ui.components.EmptyStateView
import com.m404.app.ui.components.StatusPill
import com.m404.shared.model.AdminAlertCountsDto
import com.m404.shared.model.AdminAlertDto

/** The platform's alerts, newest first: counts by severity, filters, acknowledge one or all; an order's alert opens the order. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun AdminAlertsScreen(httpClient: TorAwareHttpClient, onBack: () -> Unit, onNavigateToOrder: (String) -> Unit) {
    val vm: AdminAlertsViewModel = viewModel { AdminAlertsViewModel(httpClient) }
    LaunchedEffect(vm) { vm.load() }
    val stateDelegate = vm.state.collectAsState()
    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(stringResource(R.string.admin_alerts_title)) },
                navigationIcon = { AdminAlertsBackButton(onBack).Content() },
                actions = { with(AdminAlertsTopBarActions(vm, stateDelegate)) { Content() } },
            )
        },
    ) { p ->
        when (val state = stateDelegate.value) {
            is AdminAlertsViewModel.UiState.Loading ->
                Box(Modifier.fillMaxSize().padding(p), contentAlignment = Alignment.Center) { CircularProgressIndicator() }
            is AdminAlertsViewModel.UiState.Error -> ApiErrorView(state.message, vm::load, Modifier.padding(p))
            is AdminAlertsViewModel.UiState.Content -> LazyColumn(
                Modifier.fillMaxSize().padding(p),
                contentPadding = PaddingValues(16.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                item { with(AdminAlertsStatsItem(state)) { Content() } }
                if (state.filtersExpanded) item { with(AdminAlertsFilterItem(state, vm)) { Content() } }
                if (state.counts.unacknowledged > 0) item { with(AdminAlertsAcknowledgeAllItem(vm, state)) { Content() } }
                if (state.alerts.isEmpty()) {
                    item {
                        EmptyStateView(icon = Icons.Outlined.NotificationsNone, title = stringResource(R.string.admin_alerts_empty_title),
                            subtitle = stringResource(R.string.admin_alerts_empty_subtitle))
                    }
                }
                items(state.alerts, key = { it.id }) { alert -> AdminAlertCardItem(alert, vm, onNavigateToOrder).Content() }
                if (state.currentPage < state.lastPage) item { LoadMoreItem(state.isLoadingMore, vm::loadMore)(this) }
            }
        }
    }
}

/** The unacknowledged, critical, warning and info counts. */
@Composable
internal fun AlertStatsCards(counts: AdminAlertCountsDto) {
    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
        listOf(
            R.string.admin_alerts_unacknowledged to counts.unacknowledged, R.string.admin_alerts_critical to counts.critical,
            R.string.admin_alerts_warnings to counts.warning, R.string.admin_alerts_infos to counts.info,
        ).forEach { (label, count) ->
            Card(Modifier.weight(1f)) {
                Column(Modifier.padding(8.dp), horizontalAlignment = Alignment.CenterHorizontally) {
                    Text("$count", fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleMedium)
                    Text(stringResource(label), style = MaterialTheme.typography.labelSmall, maxLines = 1)
                }
            }
        }
    }
}

/** The filter card: severity and acknowledged state, applied together. */
@Composable
internal fun AlertsFilterSection(
    state: AdminAlertsViewModel.UiState.Content,
    onSeverityChange: (String?) -> Unit,
    onAcknowledgedChange: (String?) -> Unit,
    onApply: () -> Unit,
    onClear: () -> Unit,
) {
    Card(Modifier.fillMaxWidth()) {
        Column {
            AlertsFilterSectionContent(state, { onSeverityChange(it.ifBlank { null }) }, { onAcknowledgedChange(it.ifBlank { null }) }, onClear, onApply)
        }
    }
}

@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun ExposedDropdownMenuBoxScope.AlertsFilterSeverityMenu(
    options: List<Pair<String, String>>,
    state: AdminAlertsViewModel.UiState.Content,
    onChange: (String) -> Unit,
    expanded: Boolean,
    setExpanded: (Boolean) -> Unit,
) {
    OutlinedTextField(
        value = options.find { it.first == (state.filterSeverity ?: "") }?.second ?: stringResource(R.string.all_feminine),
        onValueChange = {}, readOnly = true, singleLine = true,
        label = { Text(stringResource(R.string.admin_alerts_severity)) },
        trailingIcon = { ExposedDropdownMenuDefaults.TrailingIcon(expanded) },
        modifier = Modifier.fillMaxWidth().menuAnchor(),
    )
    ExposedDropdownMenu(expanded = expanded, onDismissRequest = { setExpanded(false) }) {
        options.forEach { (value, label) ->
            DropdownMenuItem(text = { Text(label) }, onClick = { onChange(value); setExpanded(false) })
        }
    }
}

/** The acknowledged menu, drawn by [alertsFilterExposedDropdownMenuBoxContent] over the box's expanded flag. */
@Composable
internal fun ExposedDropdownMenuBoxScope.AlertsFilterAcknowledgedMenu(
    options: List<Pair<String, String>>,
    state: AdminAlertsViewModel.UiState.Content,
    onChange: (String) -> Unit,
    expanded: Boolean,
    setExpanded: (Boolean) -> Unit,
) {
    val flag = object : MutableState<Boolean> {
        override var value: Boolean
            get() = expanded
            set(v) = setExpanded(v)
        override fun component1() = value
        override fun component2(): (Boolean) -> Unit = setExpanded
    }
    alertsFilterExposedDropdownMenuBoxContent(options, state, { onChange(it ?: "") }, flag)(this)
}

@Composable
internal fun AckFieldLabel() = Text(stringResource(R.string.admin_alerts_status))

@Composable
internal fun AckOptionLabel(label: String) = Text(label)

@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun AlertsFilterTrailingIcon(
    state: AdminAlertsViewModel.UiState.Content,
    onAcknowledgedChange: (String?) -> Unit,
    ackExpanded: MutableState<Boolean>,
) = ExposedDropdownMenuDefaults.TrailingIcon(ackExpanded.value)

/** One alert: severity, title, message and time; its details on demand; view its order; acknowledge it. */
@Composable
internal fun AlertCard(alert: AdminAlertDto, onAcknowledge: () -> Unit, onNavigateToOrder: (String) -> Unit) {
    var showDetails by remember(alert.id) { mutableStateOf(false) }
    val (severity, status) = when (alert.severity) {
        "critical" -> R.string.admin_alerts_severity_critical to "error"
        "warning" -> R.string.admin_alerts_severity_warning to "warning"
        else -> R.string.admin_alerts_severity_info to "info"
    }
    Card(Modifier.fillMaxWidth()) {
        Column(Modifier.padding(12.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                StatusPill(stringResource(severity), status)
                Text(alert.title, fontWeight = FontWeight.Bold, modifier = Modifier.weight(1f).padding(start = 8.dp))
                if (alert.isAcknowledged) StatusPill(stringResource(R.string.admin_alerts_acknowledged_badge), "success")
            }
            Text(alert.message, style = MaterialTheme.typography.bodyMedium)
            alert.createdAt?.let { Text(it, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant) }
            if (showDetails) alert.details?.let { Text(it, style = MaterialTheme.typography.bodySmall) }
            Row {
                if (alert.details != null) {
                    TextButton(onClick = { showDetails = !showDetails }) {
                        Text(stringResource(if (showDetails) R.string.admin_alerts_hide_details else R.string.admin_alerts_show_details))
                    }
                }
                alert.orderId?.let { id -> TextButton(onClick = { onNavigateToOrder(id) }) { Text(stringResource(R.string.admin_alerts_view_order)) } }
                if (!alert.isAcknowledged) TextButton(onClick = onAcknowledge) { Text(stringResource(R.string.admin_alerts_acknowledge)) }
            }
        }
    }
}
