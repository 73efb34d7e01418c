/*
 * Turns one vendor catalog payment order into screen state: load fetches it through the catalog
 * API and publishes Loading, then Content or Error, on a flow the UI observes.
 */
package com.m404.app.ui.vendor.catalog

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.m404.app.MarketplaceApp
import com.m404.shared.api.VendorCatalogApi
import com.m404.shared.model.CatalogPaymentOrderDto
import com.m404.shared.network.PlatformHttpClient
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

class VendorCatalogPaymentViewModel : ViewModel() {

    /**
     * Casts the app-wide HTTP client, so creating this view model throws ClassCastException if
     * that client is another type.
     */
    private val api = VendorCatalogApi(MarketplaceApp.getInstance().httpClient as PlatformHttpClient)

    sealed class UiState {
        data object Loading : UiState()
        data class Content(val order: CatalogPaymentOrderDto) : UiState()
        data class Error(val message: String) : UiState()
    }

    private val _state = MutableStateFlow<UiState>(UiState.Loading)
    /**
     * Read-only view, so only load changes state.
     */
    val state: StateFlow<UiState> = _state

    fun load(orderId: String) {
        viewModelScope.launch {
            // Resetting first hides a previous result while a repeated load runs.
            _state.value = UiState.Loading
            // A failure without a message shows a fixed fallback text.
            api.getPayment(orderId)
                .onSuccess { _state.value = UiState.Content(it.order) }
                .onFailure { _state.value = UiState.Error(it.message ?: "Erreur inconnue") }
        }
    }
}
