/*
 * Shows one catalog order for the wholesaler, backed by the vendor order-detail view model. The
 * screen loads by order id and collects the state. A toastMessage in Content is shown as a
 * snackbar and then cleared. AnimatedContent swaps between the skeleton, the error view and the
 * content by state class. The content builds one row per item from Content: which item is
 * updating, which item shows the tracking form, and a single set of carrier, number and password
 * fields shared by all rows. Each row's actions go back to the view model through small callback
 * objects.
 */
package com.m404.app.ui.grossiste

import androidx.compose.animation.AnimatedContent
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.ExperimentalMaterial3Api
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
import com.m404.app.ui.components.ApiErrorView
import com.m404.app.ui.components.HelpBottomSheet
import com.m404.app.ui.components.SkeletonListScreen
import com.m404.app.ui.vendor.VendorOrderDetailViewModel
import com.m404.app.ui.vendor.VendorOrderDetailViewModel.UiState
import com.m404.shared.model.VendorOrderItemDto
import java.text.NumberFormat
import java.util.Currency
import java.util.Locale

/** One vendor's catalog order at the wholesaler: its lines, each marked processing then shipped with carrier and tracking (password checked), the revenue and the escrow. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun GrossisteOrderDetailScreen(
    orderId: String,
    onBack: () -> Unit,
    viewModel: VendorOrderDetailViewModel = viewModel(),
) {
    // Keyed on orderId, so opening another order reloads it.
    LaunchedEffect(orderId) { viewModel.load(orderId) }
    // The State object is kept as well as the delegate, so the title can read the current state
    // itself.
    val stateDelegate = viewModel.state.collectAsState()
    val state by stateDelegate
    val showHelp = remember { mutableStateOf(false) }
    val snackbar = remember { SnackbarHostState() }
    val message = (state as? UiState.Content)?.toastMessage
    // Keyed on the message. showSnackbar suspends until the snackbar goes away, so the message is
    // cleared only afterwards. A new message cancels the running effect and starts over with the
    // new text.
    LaunchedEffect(message) {
        if (message != null) {
            snackbar.showSnackbar(message)
            viewModel.clearToastMessage()
        }
    }
    // Opens the help sheet for the "grossiste/orders/detail" key. Dismissing clears the flag.
    if (showHelp.value) HelpBottomSheet(screenKey = "grossiste/orders/detail") { showHelp.value = false }
    Scaffold(
        topBar = {
            TopAppBar(
                title = { GrossisteOrderNumberTitle(stateDelegate)() },
                navigationIcon = { GrossisteOrderDetailBackButton(onBack)() },
                actions = { GrossisteOrderDetailHelpAction(showHelp)(this) },
            )
        },
        snackbarHost = { SnackbarHost(snackbar) },
    ) { padding ->
        AnimatedContent(targetState = state, contentKey = { it::class }, modifier = Modifier.fillMaxSize().padding(padding), label = "grossisteOrder") { s ->
            when (s) {
                is UiState.Loading -> SkeletonListScreen(Modifier, false, false)
                is UiState.Error -> ApiErrorView(s.message, onRetry = { viewModel.load(orderId) })
                is UiState.Content -> GrossisteOrderDetailContent(s, viewModel)
            }
        }
    }
}

@Composable
private fun GrossisteOrderDetailContent(state: UiState.Content, viewModel: VendorOrderDetailViewModel) {
    val order = state.order
    // French formatting with the currency fixed to EUR: 13.5 becomes "13,50 €".
    val currencyFormat = remember { NumberFormat.getCurrencyInstance(Locale.FRANCE).apply { currency = Currency.getInstance("EUR") } }
    // These two callbacks are remembered per view model. The others below are built on each pass.
    val markProcessing = remember(viewModel) { OrderDetailMarkItemProcessing(viewModel) }
    val showTracking = remember(viewModel) { OrderDetailShowTrackingForm(viewModel) }
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(12.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        Row {
            Text(order.orderNumber, style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.SemiBold, modifier = Modifier.weight(1f))
            Text(grossisteOrderStatusLabel(order.status), color = MaterialTheme.colorScheme.primary)
        }
        order.buyerUsername?.let { Text(stringResource(R.string.grossiste_buyer) + " : " + it) }
        order.shippingInfo?.name?.let { Text(stringResource(R.string.grossiste_shipping_address) + " : " + it) }
        order.notes?.takeIf { it.isNotBlank() }?.let { Text(stringResource(R.string.grossiste_client_notes) + " : " + it) }
        Text(stringResource(R.string.grossiste_your_items), style = MaterialTheme.typography.titleMedium)
        // Each item row gets its own slice of the state. It is busy when isUpdatingItem equals its
        // id, and it shows the form only when showTrackingForm equals its id, so at most one form
        // is open. Submitting is blocked for every row while any tracking submission is running.
        order.items.forEach { item ->
            GrossisteOrderDetailRowContent(
                item, state.isUpdatingItem == item.id, !state.isSendingTracking, item.status, state.trackingCarrier, state.trackingNumber,
                state.showTrackingForm == item.id, currencyFormat, { markProcessing(item.id) }, { showTracking(item.id) },
                OrderDetailHideTrackingForm(viewModel), state.password, OrderDetailUpdateCarrier(viewModel),
                OrderDetailUpdateTrackingNumber(viewModel), OrderDetailUpdatePassword(viewModel), OrderDetailSubmitTracking(viewModel),
            )()
        }
        // The revenue card appears only when the order carries a summary.
        order.revenueSummary?.let { r ->
            Card(Modifier.fillMaxWidth()) {
                Column(Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                    Text(stringResource(R.string.grossiste_revenue_summary), fontWeight = FontWeight.SemiBold)
                    GrossisteAmountLine(stringResource(R.string.grossiste_items_total), currencyFormat.format(r.itemsTotal))
                    GrossisteAmountLine(stringResource(R.string.grossiste_your_revenue), currencyFormat.format(r.vendorRevenue))
                }
            }
        }
        order.escrow?.let { e ->
            Card(Modifier.fillMaxWidth()) {
                Column(Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                    Row {
                        Text(stringResource(R.string.grossiste_escrow_summary), fontWeight = FontWeight.SemiBold, modifier = Modifier.weight(1f))
                        // "released" and "disputed" get their own label and color. Any other
                        // escrow status shows the holding label.
                        when (e.status) {
                            "released" -> GrossisteEscrowStatusLabel(stringResource(R.string.grossiste_escrow_status_released), MaterialTheme.colorScheme.primary)()
                            "disputed" -> GrossisteEscrowStatusLabel(stringResource(R.string.grossiste_escrow_status_disputed), MaterialTheme.colorScheme.error)()
                            else -> GrossisteEscrowStatusLabel(stringResource(R.string.grossiste_escrow_holding), MaterialTheme.colorScheme.tertiary)()
                        }
                    }
                    // Eight decimals and an uppercased currency code: 0.5 with "eur" gives
                    // "0.50000000 EUR". The decimal separator follows the default locale.
                    GrossisteAmountLine(stringResource(R.string.grossiste_total_amount), "%.8f %s".format(e.amount, e.currency.uppercase()))
                    GrossisteAmountLine(stringResource(R.string.grossiste_vendor_share), "%.8f %s".format(e.vendorAmount, e.currency.uppercase()))
                }
            }
        }
    }
}

@Composable
private fun GrossisteAmountLine(label: String, amount: String) = Row(Modifier.fillMaxWidth()) {
    Text(label, modifier = Modifier.weight(1f))
    Text(amount)
}

/**
 * Same mapping as the dashboard pill, but it returns only the text. An unknown status is shown as
 * is.
 */
@Composable
private fun grossisteItemStatusLabel(status: String): String = when (status) {
    "pending" -> stringResource(R.string.grossiste_status_pending)
    "processing" -> stringResource(R.string.grossiste_status_processing)
    "shipped" -> stringResource(R.string.grossiste_status_shipped)
    "delivered", "completed" -> stringResource(R.string.grossiste_status_delivered)
    "refunded" -> stringResource(R.string.grossiste_status_refunded)
    else -> status
}

/** One line of the order: a pending line is marked processing, a pending or processing one is shipped through the inline tracking form. */
@Composable
internal fun grossisteOrderItemRowContent(
    item: VendorOrderItemDto,
    isProcessing: Boolean,
    canSubmit: Boolean,
    status: String,
    carrier: String,
    trackingNumber: String,
    showsTrackingForm: Boolean,
    currencyFormat: NumberFormat,
    onMarkItemProcessing: () -> Unit,
    onShowTracking: () -> Unit,
    onHideTracking: () -> Unit,
    password: String,
    onCarrierChange: (String) -> Unit,
    onTrackingNumberChange: (String) -> Unit,
    onPasswordChange: (String) -> Unit,
    onSubmitTracking: () -> Unit,
) = Card(Modifier.fillMaxWidth()) {
    Column(Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
        Row {
            // Title and quantity joined by a multiplication sign, as in "Shirt × 3".
            Text("${item.title} \u00d7 ${item.quantity}", fontWeight = FontWeight.SemiBold, modifier = Modifier.weight(1f))
            Text(grossisteItemStatusLabel(status))
        }
        // The line total is the unit price times the quantity: 4.5 × 3 gives 13.5, shown as "13,50
        // €".
        Text(currencyFormat.format(item.unitPrice * item.quantity), style = MaterialTheme.typography.bodySmall)
        // Shown once a tracking number exists. With no carrier, the text starts with the middle
        // dot.
        item.trackingNumber?.let { Text("${item.trackingCarrier.orEmpty()} \u00b7 $it", style = MaterialTheme.typography.bodySmall) }
        // An open form replaces the action buttons for this row.
        if (showsTrackingForm) {
            OutlinedTextField(carrier, onCarrierChange, label = { Text(stringResource(R.string.grossiste_carrier)) },
                singleLine = true, modifier = Modifier.fillMaxWidth())
            OutlinedTextField(trackingNumber, onTrackingNumberChange, label = { Text(stringResource(R.string.grossiste_tracking_number)) },
                singleLine = true, modifier = Modifier.fillMaxWidth())
            OutlinedTextField(password, onPasswordChange, label = { Text(stringResource(R.string.grossiste_password)) },
                singleLine = true, visualTransformation = PasswordVisualTransformation(), modifier = Modifier.fillMaxWidth())
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                OutlinedButton(onClick = onHideTracking) { Text(stringResource(R.string.cancel)) }
                // Submit is blocked only by canSubmit. The fields are not checked here before
                // onSubmitTracking.
                Button(onClick = onSubmitTracking, enabled = canSubmit) { Text(stringResource(R.string.grossiste_ship_with_tracking)) }
            }
        } else if (status == "pending" || status == "processing") {
            // Only pending and processing items get actions. A shipped or later item shows none.
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                if (status == "pending") {
                    // Only a pending item can be marked processing. The button is disabled while
                    // this item is updating.
                    OutlinedButton(onClick = onMarkItemProcessing, enabled = !isProcessing) { Text(stringResource(R.string.vendor_order_detail_processing)) }
                }
                // Offered for both statuses, so a pending item can be shipped without passing
                // through processing.
                Button(onClick = onShowTracking) { Text(stringResource(R.string.grossiste_ship)) }
            }
        }
    }
}
