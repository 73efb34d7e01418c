package com.m404.app.ui.vendor

import android.net.Uri
import androidx.compose.animation.AnimatedContent
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.m404.app.R
import com.m404.app.ui.components.HelpBottomSheet
import com.m404.shared.model.VendorOrderItemDto

/** One order of the shop: its lines with their status, and per line: mark processing, ship with carrier and tracking. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun VendorOrderDetailScreen(
    orderId: String,
    onBack: () -> Unit,
    viewModel: VendorOrderDetailViewModel = viewModel(),
) {
    LaunchedEffect(orderId) { viewModel.load(orderId) }
    val state by viewModel.state.collectAsState()
    val showHelp = remember { mutableStateOf(false) }
    val snackbar = remember { SnackbarHostState() }
    val message = (state as? VendorOrderDetailViewModel.UiState.Content)?.toastMessage
    LaunchedEffect(message) {
        if (message != null) {
            snackbar.showSnackbar(message)
            viewModel.clearToastMessage()
        }
    }
    if (showHelp.value) HelpBottomSheet(screenKey = "vendor/orders/detail") { showHelp.value = false }
    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(stringResource(R.string.vendor_order_detail_title)) },
                navigationIcon = {
                    IconButton(onClick = onBack) { Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = stringResource(R.string.back)) }
                },
                actions = { TopAppBarHelpAction(showHelp)(this) },
            )
        },
        snackbarHost = { SnackbarHost(snackbar) },
    ) { padding ->
        val content = remember(viewModel, orderId) { UiStateContent(viewModel, orderId) }
        AnimatedContent(targetState = state, contentKey = { it::class }, modifier = Modifier.fillMaxSize().padding(padding), label = "vendorOrder") { s ->
            content(this, s)
        }
    }
}

@Composable
fun vendorItemStatusLabel(status: String): String = when (status) {
    "pending" -> stringResource(R.string.vendor_order_detail_status_pending)
    "processing" -> stringResource(R.string.vendor_order_detail_status_processing)
    "shipped" -> stringResource(R.string.vendor_order_detail_status_shipped)
    "delivered", "completed" -> stringResource(R.string.vendor_order_detail_status_delivered)
    "refunded" -> stringResource(R.string.vendor_order_detail_status_refunded)
    else -> status
}

/** The order's header, its lines with the actions their status allows (the tracking form inline), and the revenue. */
@Suppress("UNUSED_PARAMETER")
@Composable
fun VendorOrderDetailContent(
    state: VendorOrderDetailViewModel.UiState.Content,
    onMarkItemProcessing: (Int) -> Unit,
    onShowTrackingForm: (Int) -> Unit,
    onHideTrackingForm: () -> Unit,
    onUpdateTrackingNumber: (String) -> Unit,
    onUpdateCarrier: (String) -> Unit,
    onUpdatePassword: (String) -> Unit,
    onSubmitTracking: () -> Unit,
    onSetProofPhotoUri: (Uri?) -> Unit,
    onUploadProofPhoto: (Int) -> Unit,
) {
    val order = state.order
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(12.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        Row {
            Text(order.orderNumber, style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.SemiBold, modifier = Modifier.weight(1f))
            Text(vendorOrderStatusLabel(order.status), color = MaterialTheme.colorScheme.primary)
        }
        order.buyerUsername?.let { Text(stringResource(R.string.vendor_order_detail_client, it)) }
        order.notes?.takeIf { it.isNotBlank() }?.let { Text(stringResource(R.string.vendor_order_detail_client_notes) + " : " + it) }
        Text(stringResource(R.string.vendor_order_detail_your_items), style = MaterialTheme.typography.titleMedium)
        order.items.forEach { item -> VendorOrderItemCard(item, state, onMarkItemProcessing, onShowTrackingForm, onHideTrackingForm,
            onUpdateTrackingNumber, onUpdateCarrier, onUpdatePassword, onSubmitTracking) }
        order.revenueSummary?.let { r ->
            Card(Modifier.fillMaxWidth()) {
                Column(Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                    Text(stringResource(R.string.vendor_order_detail_revenue_summary), fontWeight = FontWeight.SemiBold)
                    AmountLine(stringResource(R.string.vendor_order_detail_items_total), r.itemsTotal)
                    AmountLine(stringResource(R.string.vendor_order_detail_commission, "%.1f".format(r.commissionRate)), -r.commissionAmount)
                    AmountLine(stringResource(R.string.vendor_order_detail_your_revenue), r.vendorRevenue)
                }
            }
        }
    }
}

@Composable
private fun AmountLine(label: String, amount: Double) = Row(Modifier.fillMaxWidth()) {
    Text(label, modifier = Modifier.weight(1f))
    Text(String.format("%.2f \u20ac", amount))
}

@Composable
private fun VendorOrderItemCard(
    item: VendorOrderItemDto,
    state: VendorOrderDetailViewModel.UiState.Content,
    onMarkItemProcessing: (Int) -> Unit,
    onShowTrackingForm: (Int) -> Unit,
    onHideTrackingForm: () -> Unit,
    onUpdateTrackingNumber: (String) -> Unit,
    onUpdateCarrier: (String) -> Unit,
    onUpdatePassword: (String) -> Unit,
    onSubmitTracking: () -> Unit,
) = Card(Modifier.fillMaxWidth()) {
    Column(Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
        Row {
            Text("${item.title} \u00d7 ${item.quantity}", fontWeight = FontWeight.SemiBold, modifier = Modifier.weight(1f))
            Text(vendorItemStatusLabel(item.status))
        }
        item.trackingNumber?.let { Text("${item.trackingCarrier.orEmpty()} \u00b7 $it", style = MaterialTheme.typography.bodySmall) }
        val busy = state.isUpdatingItem == item.id
        if (state.showTrackingForm == item.id) {
            OutlinedTextField(state.trackingCarrier, onUpdateCarrier, label = { Text(stringResource(R.string.vendor_order_detail_carrier)) },
                singleLine = true, modifier = Modifier.fillMaxWidth())
            OutlinedTextField(state.trackingNumber, onUpdateTrackingNumber, label = { Text(stringResource(R.string.vendor_order_detail_tracking_number)) },
                singleLine = true, modifier = Modifier.fillMaxWidth())
            OutlinedTextField(state.password, onUpdatePassword, label = { Text(stringResource(R.string.vendor_order_detail_password)) },
                singleLine = true, visualTransformation = PasswordVisualTransformation(), modifier = Modifier.fillMaxWidth())
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                OutlinedButton(onClick = onHideTrackingForm) { Text(stringResource(R.string.cancel)) }
                Button(onClick = onSubmitTracking, enabled = !state.isSendingTracking) { Text(stringResource(R.string.vendor_order_detail_ship_with_tracking)) }
            }
        } else if (item.status == "pending" || item.status == "processing") {
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                if (item.status == "pending") {
                    OutlinedButton(onClick = { onMarkItemProcessing(item.id) }, enabled = !busy) { Text(stringResource(R.string.vendor_order_detail_processing)) }
                }
                Button(onClick = { onShowTrackingForm(item.id) }) { Text(stringResource(R.string.vendor_order_detail_ship)) }
            }
        }
    }
}
