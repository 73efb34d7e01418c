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
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowDropDown
import androidx.compose.material.icons.filled.ArrowDropUp
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExposedDropdownMenuBox
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.m404.app.R
import com.m404.app.ui.components.ApiErrorView
import com.m404.app.ui.components.ConfirmDialog
import com.m404.app.ui.components.EscrowStatusBadge
import com.m404.app.ui.components.SectionTitle
import com.m404.app.ui.products.euros
import com.m404.shared.model.AdminOrderDetailResponse
import com.m404.shared.model.AdminOrderEscrowDto
import com.m404.shared.model.AdminOrderItemDto
import com.m404.shared.model.AdminOrderStatusHistoryDto
import com.m404.shared.model.AdminOrderTransactionDto

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun AdminOrderDetailScreen(orderId: String, onBack: () -> Unit, viewModel: AdminOrderDetailViewModel = viewModel()) {
    LaunchedEffect(orderId) { viewModel.load(orderId) }
    val stateDelegate = viewModel.state.collectAsState()
    val state by stateDelegate
    val snackbar = remember { SnackbarHostState() }
    val scope = rememberCoroutineScope()
    LaunchedEffect(Unit) { viewModel.events.collect(SnackbarMessageCollector(scope, snackbar)) }
    Scaffold(
        topBar = { TopAppBar(title = { AdminOrderDetailTitle(stateDelegate)() }, navigationIcon = { AdminOrderDetailBackButton(onBack)() }) },
        snackbarHost = { SnackbarHost(snackbar) },
    ) { p ->
        when (val s = state) {
            is AdminOrderDetailViewModel.UiState.Loading ->
                Box(Modifier.fillMaxSize().padding(p), contentAlignment = Alignment.Center) { CircularProgressIndicator() }
            is AdminOrderDetailViewModel.UiState.Error -> ApiErrorView(s.message, { viewModel.load(orderId) }, Modifier.padding(p))
            is AdminOrderDetailViewModel.UiState.Content ->
                PullToRefreshBox(isRefreshing = s.isRefreshing, onRefresh = { viewModel.refresh() }, modifier = Modifier.fillMaxSize().padding(p)) {
                    LazyColumn(contentPadding = PaddingValues(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
                        item { OrderInfoItem(s)(this) }
                        if (s.data.allowedStatusTransitions.isNotEmpty()) item { ForceStatusItem(s, viewModel)(this) }
                        item { ItemsItem(s)(this) }
                        if (s.data.escrows.isNotEmpty()) item { EscrowsItem(s)(this) }
                        item { TransactionsItem(s)(this) }
                        if (s.data.statusHistory.isNotEmpty()) item { StatusHistoryItem(s)(this) }
                    }
                }
        }
    }
}

@Composable
private fun OrderRow(label: String, value: String) {
    Row(Modifier.fillMaxWidth().padding(vertical = 2.dp)) {
        Text(label, style = MaterialTheme.typography.bodyMedium, modifier = Modifier.weight(1f))
        Text(value, style = MaterialTheme.typography.bodyMedium, fontWeight = FontWeight.SemiBold)
    }
}

internal fun money(amount: Double, currency: String) = "${formatCrypto(amount, currency)} $currency"

@Composable
internal fun orderStatusLabels(): Map<String, String> = mapOf(
    "pending" to stringResource(R.string.admin_order_detail_status_pending),
    "paid" to stringResource(R.string.admin_orders_status_paid),
    "processing" to stringResource(R.string.admin_orders_status_processing),
    "partially_shipped" to stringResource(R.string.admin_order_detail_status_partially_shipped),
    "shipped" to stringResource(R.string.admin_orders_status_shipped),
    "delivered" to stringResource(R.string.admin_orders_status_delivered),
    "completed" to stringResource(R.string.admin_orders_status_completed),
    "cancelled" to stringResource(R.string.admin_orders_status_cancelled),
    "refunded" to stringResource(R.string.admin_orders_status_refunded),
    "disputed" to stringResource(R.string.admin_orders_status_disputed),
)

@Composable
internal fun OrderInfoSection(data: AdminOrderDetailResponse) {
    val o = data.order
    Card(Modifier.fillMaxWidth()) {
        Column(Modifier.padding(16.dp)) {
            SectionTitle(stringResource(R.string.admin_order_detail_info))
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(stringResource(R.string.admin_order_detail_status), modifier = Modifier.weight(1f))
                OrderInfoStatusContent(o)()
            }
            OrderRow(stringResource(R.string.admin_order_detail_client), o.buyerUsername)
            OrderRow(stringResource(R.string.admin_order_detail_date), o.createdAt.orEmpty().take(16).replace('T', ' '))
            o.paidAt?.let { OrderRow(stringResource(R.string.admin_order_detail_paid_on), it.take(16).replace('T', ' ')) }
            o.paymentMethod?.let { OrderRow(stringResource(R.string.admin_order_detail_method), it) }
            if (o.isExpress) Text(stringResource(R.string.admin_order_detail_express))
            OrderRow(stringResource(R.string.admin_order_detail_subtotal), euros(o.subtotal))
            if (o.discountAmount > 0) OrderRow(stringResource(R.string.admin_order_detail_discount), euros(o.discountAmount))
            if (o.shippingTotal > 0) OrderRow(stringResource(R.string.admin_order_detail_shipping), euros(o.shippingTotal))
            OrderRow(stringResource(R.string.admin_order_detail_commission),
                stringResource(R.string.admin_order_detail_commission_value, euros(o.commissionAmount), "%.1f".format(o.commissionRate)))
            OrderRow(stringResource(R.string.admin_order_detail_total), euros(o.total))
            o.cryptoAmount?.let { OrderRow(stringResource(R.string.admin_order_detail_crypto_amount), money(it, o.currency)) }
            o.cryptoRate?.let { OrderRow(stringResource(R.string.admin_order_detail_rate), "$it") }
        }
    }
}

@Composable
internal fun ItemsSection(items: List<AdminOrderItemDto>) {
    Card(Modifier.fillMaxWidth()) {
        Column(Modifier.padding(16.dp)) {
            SectionTitle(stringResource(R.string.admin_order_detail_items))
            items.forEach { OrderRow("${it.quantity} × ${it.title}", "%.2f".format(it.total)) }
        }
    }
}

@Composable
internal fun EscrowsSection(escrows: List<AdminOrderEscrowDto>) {
    Card(Modifier.fillMaxWidth()) {
        Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            SectionTitle(stringResource(R.string.admin_order_detail_escrows))
            escrows.forEach { e ->
                Column {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Text(e.shopName, fontWeight = FontWeight.SemiBold, modifier = Modifier.weight(1f))
                        EscrowStatusBadge(e.status)
                    }
                    OrderRow(stringResource(R.string.admin_order_detail_total), money(e.amount, e.currency))
                    e.autoReleaseAt?.let { Text(stringResource(R.string.admin_order_detail_auto_release, it.take(10)), style = MaterialTheme.typography.bodySmall) }
                    if (e.hasDispute) Text(stringResource(R.string.admin_order_detail_dispute_ongoing), color = MaterialTheme.colorScheme.error)
                }
            }
        }
    }
}

@Composable
internal fun TransactionsSection(transactions: List<AdminOrderTransactionDto>, depositAddress: String?) {
    Card(Modifier.fillMaxWidth()) {
        Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
            SectionTitle(stringResource(R.string.admin_order_detail_transactions))
            depositAddress?.let { Text(stringResource(R.string.admin_order_detail_deposit_address, it), style = MaterialTheme.typography.bodySmall) }
            if (transactions.isEmpty()) Text(stringResource(R.string.admin_order_detail_no_transactions))
            transactions.forEach { t ->
                OrderRow("${t.typeLabel} · ${t.statusLabel}", t.formattedAmount.ifEmpty { "${t.amount} ${t.currency.orEmpty()}" })
                t.txid?.let { Text(stringResource(R.string.admin_order_detail_tx_txid, it), style = MaterialTheme.typography.bodySmall) }
                t.confirmations?.let { Text(stringResource(R.string.admin_order_detail_tx_confirmations, it, t.confirmationsRequired ?: 0), style = MaterialTheme.typography.bodySmall) }
                t.confirmedAt?.let { Text(stringResource(R.string.admin_order_detail_tx_confirmed, it.take(16).replace('T', ' ')), style = MaterialTheme.typography.bodySmall) }
            }
        }
    }
}

@Composable
internal fun StatusHistorySection(history: List<AdminOrderStatusHistoryDto>) {
    val labels = orderStatusLabels()
    Card(Modifier.fillMaxWidth()) {
        Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
            SectionTitle(stringResource(R.string.admin_order_detail_history))
            history.forEach { h ->
                Text("${h.createdAt.orEmpty().take(16).replace('T', ' ')} · ${labels[h.status] ?: h.status}", fontWeight = FontWeight.SemiBold)
                h.changedBy?.let { Text(stringResource(R.string.admin_order_detail_by, it), style = MaterialTheme.typography.bodySmall) }
                h.reason?.let { Text(it, style = MaterialTheme.typography.bodySmall) }
            }
        }
    }
}

@Composable
internal fun ForceStatusTrailingIcon(expanded: MutableState<Boolean>) =
    Icon(if (expanded.value) Icons.Filled.ArrowDropUp else Icons.Filled.ArrowDropDown, contentDescription = null)

@Composable
internal fun ForceStatusDropdownItems(
    allowedStatuses: List<String>,
    currentStatus: String,
    statusLabels: Map<String, String>,
    selectedStatus: MutableState<String>,
    expanded: MutableState<Boolean>,
) {
    allowedStatuses.filter { it != currentStatus }.forEach { status ->
        DropdownMenuItem(text = { Text(statusLabels[status] ?: status) }, onClick = { selectedStatus.value = status; expanded.value = false })
    }
}

/** Forces the order into one of the statuses the server allows from here, with a reason, after a confirmation. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun ForceStatusSection(allowed: List<String>, current: String, isActioning: Boolean, onForce: (String, String) -> Unit) {
    val labels = orderStatusLabels()
    val selected = remember(current) { mutableStateOf("") }
    val expanded = remember { mutableStateOf(false) }
    var reason by rememberSaveable(current) { mutableStateOf("") }
    var confirm by remember { mutableStateOf(false) }
    val dropdown = remember(allowed, current, labels) { ForceStatusDropdownContent(labels, selected, expanded, allowed, current) }
    Card(Modifier.fillMaxWidth()) {
        Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            SectionTitle(stringResource(R.string.admin_order_detail_force_status))
            Text(stringResource(R.string.admin_order_detail_new_status), style = MaterialTheme.typography.labelLarge)
            ExposedDropdownMenuBox(expanded = expanded.value, onExpandedChange = { expanded.value = it }) { with(dropdown) { invoke() } }
            OutlinedTextField(reason, { reason = it }, label = { Text(stringResource(R.string.admin_order_detail_reason_label)) },
                modifier = Modifier.fillMaxWidth())
            Button(onClick = { confirm = true }, enabled = selected.value.isNotBlank() && reason.isNotBlank() && !isActioning) {
                Text(stringResource(R.string.admin_order_detail_confirm_change))
            }
        }
    }
    if (confirm) ConfirmDialog(
        title = stringResource(R.string.admin_order_detail_force_status),
        message = stringResource(R.string.admin_order_detail_confirm_message, labels[selected.value] ?: selected.value),
        onConfirm = { confirm = false; onForce(selected.value, reason.trim()) },
        onDismiss = { confirm = false },
    )
}
