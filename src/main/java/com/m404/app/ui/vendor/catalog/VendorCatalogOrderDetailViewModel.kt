/*
 * Loads one catalog order for the vendor detail screen and exposes progress as a StateFlow of
 * UiState: load sets Loading, fetches through VendorCatalogApi in viewModelScope, then publishes
 * Content or Error.
 */
package com.m404.app.ui.vendor.catalog

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.m404.app.MarketplaceApp
import com.m404.shared.api.VendorCatalogApi
import com.m404.shared.model.CatalogOrderDetailDto
import com.m404.shared.network.PlatformHttpClient
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

class VendorCatalogOrderDetailViewModel : ViewModel() {

    private val api = VendorCatalogApi(MarketplaceApp.instance.httpClient as PlatformHttpClient)

    sealed class UiState {
        data object Loading : UiState()
        data class Content(val order: CatalogOrderDetailDto) : UiState()
        data class Error(val message: String) : UiState()
    }

    /**
     * Starts as Loading, so collectors see loading before load runs.
     */
    private val _state = MutableStateFlow<UiState>(UiState.Loading)
    val state: StateFlow<UiState> = _state

    /**
     * Each call launches a new coroutine without cancelling earlier ones, so the last fetch to
     * finish sets the state.
     */
    fun load(orderId: String) {
        viewModelScope.launch {
            _state.value = UiState.Loading
            api.getOrder(orderId).fold(
                onSuccess = { _state.value = UiState.Content(it.order) },
                onFailure = { _state.value = UiState.Error(it.message ?: "Erreur inconnue") },
            )
        }
    }
}
