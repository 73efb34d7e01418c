package com.m404.app.ui.vendor

import androidx.compose.foundation.clickable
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
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.LocalShipping
import androidx.compose.material.icons.filled.QrCode
import androidx.compose.material.icons.filled.Receipt
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.m404.app.R
import com.m404.app.ui.components.ApiErrorView
import com.m404.app.ui.components.EmptyStateView
import com.m404.app.ui.components.SkeletonListScreen
import com.m404.shared.model.PendingPickupDto
import com.m404.shared.model.VendorExpressOrderDto
import java.text.NumberFormat

/** The regular orders' page: the shop's orders newest first, page by page; an error while paging shows above them until tapped. */
@Composable
internal fun AllOrdersTabContent(
    state: VendorOrderListViewModel.UiState,
    onOrderClick: (String) -> Unit,
    onRemoveClick: (String) -> Unit,
    onClearErrorClick: () -> Unit,
    onLoadMore: () -> Unit,
    onRetry: () -> Unit,
) = when (state) {
    is VendorOrderListViewModel.UiState.Loading -> SkeletonListScreen(showStats = false)
    is VendorOrderListViewModel.UiState.Error -> ApiErrorView(message = state.message, onRetry = onRetry)
    is VendorOrderListViewModel.UiState.Empty -> EmptyStateView(
        icon = Icons.Filled.Receipt,
        title = stringResource(if (state.selectedStatus == null) R.string.vendor_orders_empty else R.string.vendor_orders_empty_filtered),
    )
    is VendorOrderListViewModel.UiState.Content ->
        LazyColumn(contentPadding = PaddingValues(12.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            state.toastMessage?.let { message ->
                item { Text(message, color = MaterialTheme.colorScheme.error, modifier = Modifier.clickable(onClick = onClearErrorClick)) }
            }
            itemsIndexed(state.orders, key = { _, o -> o.id }) { index, order ->
                if (index == state.orders.lastIndex) LaunchedEffect(index) { onLoadMore() }
                VendorOrderRow(order) { onOrderClick(order.id) }
            }
        }
}

/** The express orders' page: each order with its courier assignment; an error can be retried or set aside. */
@Composable
internal fun ExpressTabContent(
    expressState: VendorOrderListViewModel.ExpressUiState,
    onAssign: (String) -> Unit,
    onDismissError: () -> Unit,
    onRemoveClick: () -> Unit,
) = Box(Modifier.fillMaxSize()) {
    when (expressState) {
        is VendorOrderListViewModel.ExpressUiState.Loading -> SkeletonListScreen(showStats = false)
        is VendorOrderListViewModel.ExpressUiState.Error -> Column(horizontalAlignment = Alignment.CenterHorizontally) {
            ApiErrorView(message = expressState.message, onRetry = onRemoveClick)
            TextButton(onClick = onDismissError) { Text(stringResource(R.string.cancel)) }
        }
        is VendorOrderListViewModel.ExpressUiState.Empty ->
            EmptyStateView(icon = Icons.Filled.LocalShipping, title = stringResource(R.string.vendor_orders_express_empty))
        is VendorOrderListViewModel.ExpressUiState.Content ->
            ExpressOrdersBoxContent(expressState, NumberFormat.getNumberInstance().apply { minimumFractionDigits = 2; maximumFractionDigits = 2 }, onAssign)
    }
}

/** One express order: number, state, total, items and payment (cash to collect), and the button that assigns its courier. */
@Composable
internal fun ExpressOrderCard(order: VendorExpressOrderDto, formatter: NumberFormat, onAssignClick: () -> Unit) = Card(Modifier.fillMaxWidth()) {
    Column(Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(order.referenceId ?: order.id, fontWeight = FontWeight.SemiBold, modifier = Modifier.weight(1f))
            Text(vendorOrderStatusLabel(order.status), color = MaterialTheme.colorScheme.primary)
        }
        Text(stringResource(R.string.vendor_express_orders_items_count, order.totalItems) + " \u00b7 " + formatter.format(order.total) + " \u20ac",
            style = MaterialTheme.typography.bodySmall)
        if (order.paymentMethod == "cash") Text(stringResource(R.string.vendor_express_orders_cash), style = MaterialTheme.typography.bodySmall)
        order.deliveryInstructions?.let { Text(it, style = MaterialTheme.typography.bodySmall) }
        TextButton(onClick = onAssignClick) { Text(stringResource(R.string.vendor_express_orders_assign_button)) }
    }
}

/** The pickups waiting for the buyer: code, order and amount; the top button opens the pickup scanner. */
@Composable
internal fun PickupTabContent(
    pickupState: VendorOrderListViewModel.PickupUiState,
    onPickupClick: () -> Unit,
    onDismissError: () -> Unit,
    onRemoveClick: () -> Unit,
) = Box(Modifier.fillMaxSize()) {
    when (pickupState) {
        is VendorOrderListViewModel.PickupUiState.Loading -> SkeletonListScreen(showStats = false)
        is VendorOrderListViewModel.PickupUiState.Error -> Column(horizontalAlignment = Alignment.CenterHorizontally) {
            ApiErrorView(message = pickupState.message, onRetry = onRemoveClick)
            TextButton(onClick = onDismissError) { Text(stringResource(R.string.cancel)) }
        }
        is VendorOrderListViewModel.PickupUiState.Empty ->
            EmptyStateView(icon = Icons.Filled.QrCode, title = stringResource(R.string.vendor_orders_pickup_empty))
        is VendorOrderListViewModel.PickupUiState.Content ->
            LazyColumn(contentPadding = PaddingValues(12.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                item {
                    TextButton(onClick = onPickupClick) {
                        Text(stringResource(R.string.vendor_orders_pickup_pending_count, pickupState.pickups.size))
                    }
                }
                items(pickupState.pickups, key = { it.id }) { PickupRow(it, onPickupClick) }
            }
    }
}

@Composable
private fun PickupRow(pickup: PendingPickupDto, onClick: () -> Unit) = Card(Modifier.fillMaxWidth().clickable(onClick = onClick)) {
    Column(Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
        Row {
            Text(pickup.orderNumber, fontWeight = FontWeight.SemiBold, modifier = Modifier.weight(1f))
            Text(pickup.shortCode, color = MaterialTheme.colorScheme.primary)
        }
        Text("${"%.2f".format(pickup.total)} \u00b7 ${pickup.paymentMethod} \u00b7 ${pickup.expiresAt.take(16).replace('T', ' ')}",
            style = MaterialTheme.typography.bodySmall)
    }
}
