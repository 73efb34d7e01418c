/*
 * Keeps a paged list of catalog shops for a screen, exposed as a StateFlow that is Loading, Error
 * or Content. load and refresh both fetch page 1 through fetchShops, which replaces the whole
 * state with a new Content or an Error. loadMore appends the next page onto the current Content.
 * The new Content that fetchShops builds resets both isRefreshing and isLoadingMore to false.
 */
package com.m404.app.ui.vendor.catalog

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.m404.app.MarketplaceApp
import com.m404.shared.api.VendorCatalogApi
import com.m404.shared.model.CatalogShopDto
import com.m404.shared.network.PlatformHttpClient
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class VendorCatalogShopsViewModel : ViewModel() {

    /**
     * The app's shared HTTP client is cast to PlatformHttpClient, so any other client type throws
     * ClassCastException when the view model is created.
     */
    private val api = VendorCatalogApi((MarketplaceApp.instance.httpClient as PlatformHttpClient))

    sealed class UiState {
        data object Loading : UiState()
        data class Error(val message: String) : UiState()
        data class Content(
            val shops:        List<CatalogShopDto> = emptyList(),
            val currentPage:  Int   = 1,
            val lastPage:     Int   = 1,
            val isLoadingMore: Boolean = false,
            val isRefreshing:  Boolean = false,
        ) : UiState()
    }

    private val _state = MutableStateFlow<UiState>(UiState.Loading)
    val state: StateFlow<UiState> = _state

    fun load() {
        viewModelScope.launch {
            _state.value = UiState.Loading
            fetchShops(page = 1)
        }
    }

    fun refresh() {
        viewModelScope.launch {
            // The current list stays visible while isRefreshing is set; from Loading or Error the
            // state is left unchanged until the fetch ends.
            _state.update { if (it is UiState.Content) it.copy(isRefreshing = true) else it }
            fetchShops(page = 1)
        }
    }

    fun loadMore() {
        val current = _state.value as? UiState.Content ?: return
        // Allows one page request at a time and none past the end: at currentPage 3 of lastPage 3
        // it returns here.
        if (current.isLoadingMore || current.currentPage >= current.lastPage) return
        viewModelScope.launch {
            _state.update { if (it is UiState.Content) it.copy(isLoadingMore = true) else it }
            api.getShops(page = current.currentPage + 1)
                .onSuccess { resp ->
                    _state.update { s ->
                        if (s is UiState.Content && s.shops === current.shops) {
                            s.copy(
                                shops        = s.shops + resp.shops.data,
                                currentPage  = resp.shops.currentPage,
                                lastPage     = resp.shops.lastPage,
                                isLoadingMore = false,
                            )
                        } else s
                    }
                }
                .onFailure {
                    // Only the flag is cleared, so the list stays and loadMore can be called
                    // again.
                    _state.update { s -> if (s is UiState.Content) s.copy(isLoadingMore = false) else s }
                }
        }
    }

    private suspend fun fetchShops(page: Int) {
        api.getShops(page = page)
            .onSuccess { resp ->
                _state.value = UiState.Content(
                    shops        = resp.shops.data,
                    currentPage  = resp.shops.currentPage,
                    lastPage     = resp.shops.lastPage,
                )
            }
            .onFailure { e ->
                _state.value = UiState.Error(e.message ?: "Erreur inconnue")
            }
    }
}
