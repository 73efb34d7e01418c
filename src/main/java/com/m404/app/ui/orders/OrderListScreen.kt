package com.m404.app.ui.orders

import androidx.compose.animation.AnimatedContent
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Receipt
import androidx.compose.material3.Card
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.m404.app.R
import com.m404.app.ui.components.AnimatedListItem
import com.m404.app.ui.components.EmptyStateView
import com.m404.app.ui.components.HelpBottomSheet
import com.m404.app.ui.components.SkeletonListScreen

/** The label of an order status (the statuses the app names; others as the server sends them). */
@Composable
fun orderStatusLabel(status: String): String = when (status) {
    "pending", "pending_payment" -> stringResource(R.string.order_detail_status_pending)
    "paid", "processing" -> stringResource(R.string.order_detail_status_processing)
    "shipped", "partially_shipped" -> stringResource(R.string.order_detail_status_shipped)
    "delivered", "completed" -> stringResource(R.string.order_detail_status_delivered)
    "refunded" -> stringResource(R.string.order_detail_status_refunded)
    else -> status.replaceFirstChar { it.uppercase() }
}

/** The label of one status filter chip. */
@Composable
fun StatusChipLabel(status: String) = Text(orderStatusLabel(status))

/** No order yet, or none with the chosen status (then a way back to all of them). */
@Composable
fun EmptyOrdersContent(selectedStatus: String?, onClearFilter: () -> Unit, modifier: Modifier = Modifier) {
    EmptyStateView(
        icon = Icons.Filled.Receipt,
        title = stringResource(if (selectedStatus == null) R.string.order_list_empty else R.string.order_list_empty_filtered),
        subtitle = stringResource(if (selectedStatus == null) R.string.order_list_empty_subtitle else R.string.order_list_empty_filtered_subtitle),
        actionLabel = if (selectedStatus != null) stringResource(R.string.order_list_view_all) else null,
        onAction = if (selectedStatus != null) onClearFilter else null,
        modifier = modifier,
    )
}

/** The buyer's orders, newest first, with their status, filtered by status, page by page. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun OrderListScreen(
    onBack: () -> Unit,
    onOrder: (String) -> Unit,
    viewModel: OrderListViewModel = viewModel(),
) {
    val state by viewModel.state.collectAsState()
    val showHelp = remember { mutableStateOf(false) }
    if (showHelp.value) HelpBottomSheet(screenKey = "orders") { showHelp.value = false }
    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(stringResource(R.string.order_list_title)) },
                navigationIcon = { BackNavigationIcon(onBack)() },
                actions = { with(HelpTopBarAction(showHelp)) { invoke() } },
            )
        },
    ) { padding ->
        AnimatedContent(
            targetState = state,
            contentKey = { it::class },
            modifier = Modifier.fillMaxSize().padding(padding),
            label = "orders",
        ) { target ->
            PullToRefreshBox(
                isRefreshing = (target as? OrderListViewModel.UiState.Content)?.isRefreshing == true,
                onRefresh = { viewModel.refresh() },
                modifier = Modifier.fillMaxSize(),
            ) {
                when (target) {
                    is OrderListViewModel.UiState.Loading -> SkeletonListScreen(showStats = false)
                    is OrderListViewModel.UiState.Error -> with(ErrorRefreshContent(target, viewModel)) { invoke() }
                    is OrderListViewModel.UiState.Empty -> with(EmptyOrdersPullContent(target, viewModel)) { invoke() }
                    is OrderListViewModel.UiState.Content -> OrderListContent(target, viewModel, onOrder)
                }
            }
        }
    }
}

@Composable
private fun OrderListContent(state: OrderListViewModel.UiState.Content, viewModel: OrderListViewModel, onOrder: (String) -> Unit) {
    LazyColumn(contentPadding = PaddingValues(12.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        if (state.statuses.size > 1 || state.selectedStatus != null) {
            item {
                LazyRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    val chip = StatusChipItem(state.statuses, state) { s -> viewModel.filterByStatus(if (s == state.selectedStatus) null else s) }
                    itemsIndexed(state.statuses) { index, _ -> chip(this, index) }
                }
            }
        }
        itemsIndexed(state.orders, key = { _, o -> o.id }) { index, order ->
            if (index == state.orders.lastIndex) LaunchedEffect(index) { viewModel.loadMore() }
            AnimatedListItem(index = index) {
                Card(Modifier.fillMaxWidth().clickable { onOrder(order.id) }) {
                    Column(Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            Text(order.orderNumber, fontWeight = FontWeight.SemiBold, modifier = Modifier.weight(1f))
                            Text(orderStatusLabel(order.status), color = MaterialTheme.colorScheme.primary)
                        }
                        Text(order.shops.joinToString(", "), style = MaterialTheme.typography.bodySmall)
                        Row {
                            Text(order.createdAt.take(10), style = MaterialTheme.typography.bodySmall, modifier = Modifier.weight(1f))
                            Text(String.format("%.2f \u20ac", order.total), fontWeight = FontWeight.SemiBold)
                        }
                    }
                }
            }
        }
    }
}
