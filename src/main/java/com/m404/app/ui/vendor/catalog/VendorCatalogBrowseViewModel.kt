/*
 * Drives a paged wholesale catalog screen: each public action launches a coroutine in
 * viewModelScope that calls VendorCatalogApi.getProducts and publishes the outcome as one UiState
 * through a StateFlow. fetchProducts replaces the whole state with a fresh first-page Content or
 * an Error, while loadMore appends the next page to the existing Content. Content also stores the
 * filters of the last successful request, so refresh, search and loadMore build their next request
 * from them.
 */
package com.m404.app.ui.vendor.catalog

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.m404.app.MarketplaceApp
import com.m404.shared.api.VendorCatalogApi
import com.m404.shared.model.CatalogCategoryDto
import com.m404.shared.model.CatalogFilterParams
import com.m404.shared.model.CatalogProductSummaryDto
import com.m404.shared.model.CatalogShopSummaryDto
import com.m404.shared.network.PlatformHttpClient
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * ViewModel for the wholesale catalog browsed by vendors.
 */
class VendorCatalogBrowseViewModel : ViewModel() {

    // ── State ─────────────────────────────────────────────────────────────

    sealed class UiState {
        data object Loading : UiState()
        /**
         * Categories and shops are set only by fetchProducts; loadMore keeps them as they are and
         * only grows products and the paging counters.
         */
        data class Content(
            val products: List<CatalogProductSummaryDto> = emptyList(),
            val categories: List<CatalogCategoryDto> = emptyList(),
            val grossisteShops: List<CatalogShopSummaryDto> = emptyList(),
            val currentPage: Int = 1,
            val lastPage: Int = 1,
            val total: Int = 0,
            val currentFilters: CatalogFilterParams = CatalogFilterParams(),
            val isLoadingMore: Boolean = false,
            val isRefreshing: Boolean = false,
        ) : UiState()
        /**
         * Holds the exception message, or the fixed fallback text from fetchProducts when that
         * message is null.
         */
        data class Error(val message: String) : UiState()
    }

    private val _state = MutableStateFlow<UiState>(UiState.Loading)
    val state: StateFlow<UiState> = _state

    /**
     * The shared client is cast to PlatformHttpClient, so construction throws ClassCastException
     * if the app supplies another client type.
     */
    private val api = VendorCatalogApi(
        MarketplaceApp.instance.httpClient as PlatformHttpClient
    )

    // ── Actions ───────────────────────────────────────────────────────────

    fun load() {
        viewModelScope.launch {
            // Switching to Loading drops any previous Content, so load always restarts with
            // default filters.
            _state.value = UiState.Loading
            fetchProducts(CatalogFilterParams())
        }
    }

    fun refresh() {
        viewModelScope.launch {
            // Filters are read before the refreshing flag is set; from Loading or Error, refresh
            // falls back to default filters.
            val current = _state.value as? UiState.Content
            val currentFilters = current?.currentFilters ?: CatalogFilterParams()
            _state.update { s -> if (s is UiState.Content) s.copy(isRefreshing = true) else s }
            fetchProducts(currentFilters.copy(page = 1))
        }
    }

    fun loadMore() {
        val current = _state.value as? UiState.Content ?: return
        // For example, with currentPage 3 and lastPage 3 it returns without a request;
        // isLoadingMore is only set later inside the coroutine.
        if (current.isLoadingMore || current.currentPage >= current.lastPage) return
        viewModelScope.launch {
            _state.update { s -> if (s is UiState.Content) s.copy(isLoadingMore = true) else s }
            val filters = current.currentFilters.copy(page = current.currentPage + 1)
            api.getProducts(filters)
                .onSuccess { response ->
                    _state.update { s ->
                        if (s is UiState.Content) s.copy(
                            products = s.products + response.products.data,
                            currentPage = response.products.currentPage,
                            lastPage = response.products.lastPage,
                            total = response.products.total,
                            currentFilters = filters,
                            isLoadingMore = false,
                        ) else s
                    }
                }
                .onFailure {
                    // Products and currentPage stay unchanged, so a later loadMore requests the
                    // same page again.
                    _state.update { s -> if (s is UiState.Content) s.copy(isLoadingMore = false) else s }
                }
        }
    }

    fun search(query: String) {
        val current = _state.value as? UiState.Content
        // A blank query becomes null, which clears the search term while keeping the other
        // filters.
        val filters = (current?.currentFilters ?: CatalogFilterParams()).copy(q = query.ifBlank { null }, page = 1)
        viewModelScope.launch { fetchProducts(filters) }
    }

    fun applyFilters(filters: CatalogFilterParams) {
        // Any page the caller set is overridden, so filtering always starts at page 1.
        viewModelScope.launch { fetchProducts(filters.copy(page = 1)) }
    }

    // ── Private helper ────────────────────────────────────────────────────

    private suspend fun fetchProducts(filters: CatalogFilterParams) {
        // A new Content resets isLoadingMore and isRefreshing to false; a failure replaces
        // everything already loaded with Error.
        api.getProducts(filters)
            .onSuccess { response ->
                _state.value = UiState.Content(
                    products = response.products.data,
                    categories = response.categories,
                    grossisteShops = response.grossisteShops,
                    currentPage = response.products.currentPage,
                    lastPage = response.products.lastPage,
                    total = response.products.total,
                    currentFilters = filters,
                )
            }
            .onFailure { e ->
                _state.value = UiState.Error(e.message ?: "Erreur inconnue")
            }
    }
}
