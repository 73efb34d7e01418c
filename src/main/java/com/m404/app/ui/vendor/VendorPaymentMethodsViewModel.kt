/*
 * Keeps the screen state in a StateFlow and fills it from the API. load shows Loading and then
 * fetches. refresh keeps the current content, marks it refreshing and forces a fresh fetch. Both
 * end in Content or Error.
 */
package com.m404.app.ui.vendor

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.m404.app.MarketplaceApp
import com.m404.shared.api.VendorPaymentMethodsApi
import com.m404.shared.model.VendorPaymentMethodsResponse
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

class VendorPaymentMethodsViewModel : ViewModel() {

    private val api = VendorPaymentMethodsApi(MarketplaceApp.instance.httpClient, MarketplaceApp.instance.apiCacheManager)

    sealed class UiState {
        data object Loading : UiState()
        data class Error(val message: String) : UiState()
        data class Content(
            val data: VendorPaymentMethodsResponse,
            val isRefreshing: Boolean = false,
        ) : UiState()
    }

    private val _state = MutableStateFlow<UiState>(UiState.Loading)
    val state: StateFlow<UiState> = _state

    fun load() {
        viewModelScope.launch {
            _state.value = UiState.Loading
            fetchData()
        }
    }

    fun refresh() {
        (_state.value as? UiState.Content)?.let {
            // Only existing Content gets the refreshing flag. From Loading or Error, the state
            // stays as it is until the fetch finishes.
            _state.value = it.copy(isRefreshing = true)
        }
        viewModelScope.launch {
            fetchData(forceRefresh = true)
        }
    }

    /**
     * On success, the state becomes new Content with isRefreshing left at its default of false,
     * which clears the refresh flag. A failure with a null message falls back to a fixed French
     * text.
     */
    private suspend fun fetchData(forceRefresh: Boolean = false) {
        api.getPaymentMethods(forceRefresh).fold(
            onSuccess = { data ->
                _state.value = UiState.Content(data)
            },
            onFailure = { e ->
                _state.value = UiState.Error(e.message ?: "Erreur lors du chargement")
            },
        )
    }
}
