/*
 * Drives a vendor catalog checkout screen. load fetches the checkout summary into a Content state,
 * which the currency and shipping setters edit in place. submitOrder then sends the chosen
 * currency and shipping text to create an order. Everything is held in one StateFlow of UiState,
 * and the setters and submit only act on Content, so load must succeed first. An accepted order
 * replaces the state with OrderCreated, while a rejected or failed one keeps Content and sets
 * errorMessage.
 */
package com.m404.app.ui.vendor.catalog

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import com.m404.app.MarketplaceApp
import com.m404.shared.api.VendorCatalogApi
import com.m404.shared.model.CatalogCheckoutItemDto
import com.m404.shared.model.CatalogCreateOrderRequest
import com.m404.shared.network.PlatformHttpClient

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class VendorCatalogCheckoutViewModel : ViewModel() {

    /**
     * The shared HTTP client is cast to PlatformHttpClient, so a client of another type makes the
     * cast throw when the view model is built.
     */
    private val api = VendorCatalogApi(MarketplaceApp.instance.httpClient as PlatformHttpClient)

    sealed class UiState {
        data object Loading : UiState()
        data class Content(
            val items: List<CatalogCheckoutItemDto> = emptyList(),
            val subtotal: Double = 0.0,
            val itemCount: Int = 0,
            val currencies: List<String> = emptyList(),
            val selectedCurrency: String = "BTC",
            val shippingInfo: String = "",
            val isSubmitting: Boolean = false,
            val errorMessage: String? = null
        ) : UiState()
        data class Error(val message: String) : UiState()
        data class OrderCreated(val orderId: String) : UiState()
    }

    private val _state = MutableStateFlow<UiState>(UiState.Loading)
    val state: StateFlow<UiState> = _state

    fun load() {
        viewModelScope.launch {
            _state.value = UiState.Loading
            // If the server lists no currencies, the selected currency falls back to "BTC";
            // otherwise the first listed one is preselected, and shipping, submitting and error
            // fields start at their defaults.
            api.getCheckout()
                .onSuccess { response ->
                    _state.value = UiState.Content(
                        items = response.items,
                        subtotal = response.subtotal,
                        itemCount = response.itemCount,
                        currencies = response.currencies,
                        selectedCurrency = response.currencies.firstOrNull() ?: "BTC"
                    )
                }
                .onFailure { _state.value = UiState.Error(it.message ?: "Erreur inconnue") }
        }
    }

    fun selectCurrency(currency: String) {
        // Outside Content, for example during Loading or Error, the call leaves the state
        // unchanged.
        _state.update { current ->
            if (current is UiState.Content) current.copy(selectedCurrency = currency) else current
        }
    }

    fun setShippingInfo(info: String) {
        _state.update { current ->
            if (current is UiState.Content) current.copy(shippingInfo = info) else current
        }
    }

    fun submitOrder() {
        // current is a snapshot, so edits made after this point do not change the request sent;
        // the isSubmitting check drops repeat taps while a request is in flight.
        val current = _state.value as? UiState.Content ?: return
        if (current.isSubmitting) return

        _state.update { s -> if (s is UiState.Content) s.copy(isSubmitting = true, errorMessage = null) else s }

        // Blank shipping text is sent as null.
        viewModelScope.launch {
            api.createOrder(
                CatalogCreateOrderRequest(
                    current.selectedCurrency,
                    current.shippingInfo.takeIf { it.isNotBlank() }
                )
            )
                .onSuccess { response ->
                    val orderId = response.orderId
                    // Success alone is not enough: success true with a null orderId takes the
                    // error branch.
                    if (response.success && orderId != null) {
                        _state.value = UiState.OrderCreated(orderId)
                    } else {
                        // Clearing isSubmitting lets the user retry; response.error is shown when
                        // present, else a default message.
                        _state.update { s ->
                            if (s is UiState.Content) s.copy(isSubmitting = false, errorMessage = response.error ?: "Erreur lors de la creation")
                            else s
                        }
                    }
                }
                .onFailure { e ->
                    _state.update { s ->
                        if (s is UiState.Content) s.copy(isSubmitting = false, errorMessage = e.message ?: "Erreur")
                        else s
                    }
                }
        }
    }
}
