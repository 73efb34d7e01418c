/*
 * Keeps a vendor's paginated catalog orders as a StateFlow that moves from Loading to Content or
 * Error. load and refresh both fetch page 1 and replace the whole state, while loadMore appends
 * the next page to existing Content. Every write goes through the same MutableStateFlow from
 * viewModelScope coroutines, and loadMore does nothing until a Content state exists, so load must
 * run first.
 */
package com.m404.app.ui.vendor.catalog

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.m404.app.MarketplaceApp
import com.m404.shared.api.VendorCatalogApi
import com.m404.shared.model.CatalogOrderSummaryDto
import com.m404.shared.network.PlatformHttpClient
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class VendorCatalogOrdersViewModel : ViewModel() {

    sealed class UiState {
        data object Loading : UiState()
        data class Content(
            val orders: List<CatalogOrderSummaryDto> = emptyList(),
            val currentPage: Int = 1,
            val lastPage: Int = 1,
            val isLoadingMore: Boolean = false,
            val isRefreshing: Boolean = false,
        ) : UiState()
        data class Error(val message: String) : UiState()
    }

    private val api = VendorCatalogApi(MarketplaceApp.instance.httpClient as PlatformHttpClient)

    private val _state = MutableStateFlow<UiState>(UiState.Loading)
    val state: StateFlow<UiState> = _state

    fun load() {
        viewModelScope.launch {
            _state.value = UiState.Loading
            fetchOrders(page = 1)
        }
    }

    fun refresh() {
        viewModelScope.launch {
            // Keeps the current orders visible while flagging the refresh; from Loading or Error
            // the state is left as is until fetchOrders overwrites it.
            _state.update { s ->
                if (s is UiState.Content) s.copy(isRefreshing = true) else s
            }
            fetchOrders(page = 1)
        }
    }

    fun loadMore() {
        // Page numbers come from this snapshot, so the request targets the page after the one
        // shown when the call was made.
        val current = _state.value as? UiState.Content ?: return
        // Skip when a page is already loading or the last page has been reached
        if (current.isLoadingMore || current.currentPage >= current.lastPage) return

        viewModelScope.launch {
            _state.update { s ->
                if (s is UiState.Content) s.copy(isLoadingMore = true) else s
            }
            // With currentPage 2 and lastPage 5 this requests page 3 and appends it; once the
            // response reports page 5, later calls stop at the guard.
            api.getOrders(current.currentPage + 1).fold(
                onSuccess = { response ->
                    _state.update { s ->
                        if (s is UiState.Content) {
                            s.copy(
                                orders = s.orders + response.orders.data,
                                currentPage = response.orders.currentPage,
                                lastPage = response.orders.lastPage,
                                isLoadingMore = false,
                            )
                        } else s
                    }
                },
                onFailure = {
                    _state.update { s ->
                        if (s is UiState.Content) s.copy(isLoadingMore = false) else s
                    }
                },
            )
        }
    }

    /**
     * Success builds a fresh Content whose isLoadingMore and isRefreshing default to false, which
     * clears both flags; failure replaces everything, including loaded orders, with Error.
     */
    private suspend fun fetchOrders(page: Int) {
        api.getOrders(page).fold(
            onSuccess = { response ->
                _state.value = UiState.Content(
                    orders      = response.orders.data,
                    currentPage = response.orders.currentPage,
                    lastPage    = response.orders.lastPage,
                )
            },
            onFailure = { e ->
                _state.value = UiState.Error(e.message ?: "Erreur inconnue")
            },
        )
    }
}
