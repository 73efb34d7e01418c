/*
 * Drives an express checkout screen through a single state flow. `load` fetches checkout info and
 * builds an editable Content state. The edit methods copy user choices into that Content, and
 * `submit` sends the order, then moves to a success state or back to Content with a toast. Every
 * edit method acts only while the state is Content, so edits made during Loading, Submitting,
 * Error or after success are dropped.
 */
package com.m404.app.ui.express

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import com.m404.app.MarketplaceApp
import com.m404.shared.api.ExpressApi
import com.m404.shared.cache.CacheManager
import com.m404.shared.model.CheckoutWalletBalanceDto
import com.m404.shared.model.ExpressCheckoutCartDto
import com.m404.shared.model.OrderDto
import com.m404.shared.network.PlatformHttpClient

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class ExpressCheckoutViewModel : ViewModel() {
    /**
     * The API is built from the application singleton's client and cache, so
     * `MarketplaceApp.instance` must be set before this ViewModel is created; each `as` cast
     * throws if the object is not of that type.
     */
    private val api = ExpressApi(
        MarketplaceApp.instance.httpClient as PlatformHttpClient,
        MarketplaceApp.instance.apiCacheManager as CacheManager
    )

    /**
     * Content holds both server data (cart, currencies, rates, capability flags) and the user's
     * current choices, so each edit is a `copy` of the whole object.
     */
    sealed class UiState {
        data object Loading : UiState()
        data class Content(
            val cart: ExpressCheckoutCartDto,
            val currencies: Map<String, String>,
            val rates: Map<String, Double>,
            val supportsCash: Boolean,
            val supportsEur: Boolean,
            val supportsOnsite: Boolean = false,
            val cashUnavailableReason: String? = null,
            val onsiteUnavailableReason: String? = null,
            val selectedPaymentMethod: String = "",
            val selectedCurrency: String = "",
            val deliveryInstructions: String = "",
            val notes: String = "",
            val toastMessage: String? = null,
            val walletBalances: Map<String, CheckoutWalletBalanceDto> = emptyMap(),
            val useWalletBalance: Boolean = false,
            val expressType: String = "delivery",
            val pickupLat: Double? = null,
            val pickupLng: Double? = null,
            val pickupDescription: String? = null
        ) : UiState()
        data object Submitting : UiState()
        // Each success state carries the response's order, which may be null.
        data class CryptoSuccess(val order: OrderDto?) : UiState()
        data class CashSuccess(val order: OrderDto?) : UiState()
        data class PickupSuccess(val order: OrderDto?) : UiState()
        data class Error(val message: String) : UiState()
    }

    private val _state = MutableStateFlow<UiState>(UiState.Loading)
    val state: StateFlow<UiState> = _state

    init { load() }

    fun load() {
        viewModelScope.launch {
            // Resetting to Loading means a reload replaces any existing Content and discards
            // unsent edits.
            _state.value = UiState.Loading
            api.getExpressCheckoutInfo()
                .onSuccess { r ->
                    val isPickup = r.expressType == "pickup"
                    // Picks the first key in the map's iteration order; an empty currency map
                    // falls back to "BTC".
                    val firstCurrency = r.currencies.keys.firstOrNull() ?: "BTC"
                    // Crypto is always preselected. In pickup mode delivery instructions start
                    // empty; otherwise they are prefilled from the cart.
                    _state.value = UiState.Content(
                        cart = r.cart, currencies = r.currencies, rates = r.rates,
                        supportsCash = r.supportsCash, supportsEur = r.supportsEur,
                        supportsOnsite = r.supportsOnsite,
                        cashUnavailableReason = r.cashUnavailableReason,
                        onsiteUnavailableReason = r.onsiteUnavailableReason,
                        selectedPaymentMethod = "crypto", selectedCurrency = firstCurrency,
                        deliveryInstructions = if (isPickup) "" else (r.cart.deliveryInstructions ?: ""),
                        walletBalances = r.walletBalances, expressType = r.expressType,
                        pickupLat = r.pickupLat, pickupLng = r.pickupLng,
                        pickupDescription = r.pickupDescription
                    )
                }
                .onFailure { e -> _state.value = UiState.Error(e.message ?: "Erreur lors du chargement") }
        }
    }

    fun selectPayment(method: String, currency: String) {
        // `update` retries its lambda on concurrent writes, so simultaneous edits do not overwrite
        // each other.
        _state.update { s -> if (s is UiState.Content) s.copy(selectedPaymentMethod = method, selectedCurrency = currency) else s }
    }

    fun updateDeliveryInstructions(instructions: String) {
        _state.update { s -> if (s is UiState.Content) s.copy(deliveryInstructions = instructions) else s }
    }

    fun updateNotes(notes: String) {
        _state.update { s -> if (s is UiState.Content) s.copy(notes = notes) else s }
    }

    fun toggleWalletBalance() {
        _state.update { s -> if (s is UiState.Content) s.copy(useWalletBalance = !s.useWalletBalance) else s }
    }

    fun clearToastMessage() {
        _state.update { s -> if (s is UiState.Content) s.copy(toastMessage = null) else s }
    }

    // Wallet amount (in the selected currency) applied to a crypto payment, capped at the order total.
    fun getWalletDeduction(content: UiState.Content): Double {
        if (!content.useWalletBalance || content.selectedPaymentMethod != "crypto") return 0.0
        val available = content.walletBalances[content.selectedCurrency]?.available ?: return 0.0
        val rate = content.rates[content.selectedCurrency] ?: return 0.0
        val total = getTotal(content)
        // Converts the total into the selected currency and caps it at the balance. For example,
        // total 100 at rate 50000 gives 0.002; with 0.005 available the result is 0.002. A
        // non-positive rate gives 0.
        return minOf(available, if (rate > 0) total / rate else 0.0)
    }

    /**
     * Returns the cart's grand total as is; the wallet deduction is not subtracted here.
     */
    fun getTotal(content: UiState.Content): Double =
        content.cart.grandTotal

    fun submit() {
        // This snapshot is taken before the state becomes Submitting, so a failure can restore the
        // user's edits.
        val currentState = _state.value
        if (currentState !is UiState.Content) return
        if (currentState.selectedPaymentMethod.isEmpty()) return

        // Set synchronously before launching, so a second `submit` returns at the Content check
        // instead of sending a duplicate order.
        _state.value = UiState.Submitting
        viewModelScope.launch {
            api.createExpressOrder(
                currency = currentState.selectedCurrency,
                paymentMethod = currentState.selectedPaymentMethod,
                deliveryInstructions = currentState.deliveryInstructions.ifBlank { null },
                notes = currentState.notes.ifBlank { null },
                useWalletBalance = currentState.useWalletBalance
            ).onSuccess { r ->
                val isPickup = r.expressType == "pickup" || currentState.expressType == "pickup"
                if (r.success) {
                    // Pickup with onsite gives PickupSuccess, and pickup with crypto gives
                    // CryptoSuccess. Cash gives CashSuccess in either mode. Anything else, such as
                    // a delivery order with onsite, gives CryptoSuccess.
                    when {
                        isPickup && currentState.selectedPaymentMethod == "onsite" ->
                            _state.value = UiState.PickupSuccess(r.order)
                        isPickup && currentState.selectedPaymentMethod == "crypto" ->
                            _state.value = UiState.CryptoSuccess(r.order)
                        currentState.selectedPaymentMethod == "cash" ->
                            _state.value = UiState.CashSuccess(r.order)
                        else ->
                            _state.value = UiState.CryptoSuccess(r.order)
                    }
                } else {
                    // Returns to the pre-submit Content with an error toast, which stays until
                    // `clearToastMessage` is called.
                    _state.value = currentState.copy(toastMessage = r.error ?: "Erreur lors de la commande")
                }
            }.onFailure { e ->
                _state.value = currentState.copy(toastMessage = e.message ?: "Erreur")
            }
        }
    }
}
