/*
 * Lists the payment choices for express checkout from the Content state. It shows one crypto
 * option per currency, an optional EUR card option, and a cash or pay-on-site option chosen by
 * isPickup. Each choice reaches the view model as a method string plus a currency code, and an
 * option shows as selected when both match the state.
 */
package com.m404.app.ui.express

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.res.stringResource
import com.m404.app.R

@Composable
internal fun ExpressCheckoutPaymentSection(
    state: ExpressCheckoutViewModel.UiState,
    viewModel: ExpressCheckoutViewModel,
    isPickup: Boolean
) {
    // Hard cast: the state must already be Content or this throws.
    val state = state as ExpressCheckoutViewModel.UiState.Content
    // Each (code, name) pair gives a label in the form "name (code)"; the click lambda is
    // remembered per code, so each row keeps its own.
    state.currencies.forEach { (code, name) ->
        val isSelected =
            state.selectedPaymentMethod == "crypto" && state.selectedCurrency == code
        PaymentOption(
            "$name ($code)",
            isSelected,
            onSelect = remember(viewModel, code) {
                { viewModel.selectPayment("crypto", code) }
            }
        )
    }

    // Card payment in EUR
    if (state.supportsEur) {
        // Card payment is stored as method "crypto" with currency "EUR".
        PaymentOption(
            label = stringResource(R.string.express_payment_card_eur),
            selected = state.selectedPaymentMethod == "crypto" && state.selectedCurrency == "EUR",
            onSelect = remember(viewModel) { { viewModel.selectPayment("crypto", "EUR") } })
    }

    // Cash payment - only for delivery
    if (!isPickup && state.supportsCash) {
        // Cash is offered only for delivery. When it is not supported, it appears disabled only if
        // the reason is exactly "vendor_balance_insufficient"; any other reason hides it.
        PaymentOption(
            label = stringResource(R.string.express_payment_cash),
            selected = state.selectedPaymentMethod == "cash",
            onSelect = remember(viewModel) { { viewModel.selectPayment("cash", "EUR") } })
    } else if (!isPickup && state.cashUnavailableReason == "vendor_balance_insufficient") {
        // Show disabled with explanation
        DisabledPaymentOption(
            label = stringResource(R.string.express_payment_cash),
            reason = stringResource(R.string.express_payment_unavailable),
        )
    }

    // Pay on site — only for pickup
    if (isPickup && state.supportsOnsite) {
        // Pay on site follows the same rule for pickup, and like cash it sends "EUR".
        PaymentOption(
            label = stringResource(R.string.express_payment_onsite),
            selected = state.selectedPaymentMethod == "onsite",
            onSelect = remember(viewModel) { { viewModel.selectPayment("onsite", "EUR") } })
    } else if (isPickup && state.onsiteUnavailableReason == "vendor_balance_insufficient") {
        // Show disabled with explanation
        DisabledPaymentOption(
            label = stringResource(R.string.express_payment_onsite),
            reason = stringResource(R.string.express_payment_unavailable),
        )
    }
}
