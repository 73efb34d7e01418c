/*
 * Holds the state of a vendor shop screen as a StateFlow that moves between Loading, Content and
 * Error. load and refresh both go through fetchShop, which replaces the whole state with page 1,
 * while loadMore appends the next page to the Content already held. All three requests use the
 * slug saved by load, so load must run first.
 */
package com.m404.app.ui.vendor.catalog

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import com.m404.app.MarketplaceApp
import com.m404.shared.api.VendorCatalogApi
import com.m404.shared.model.CatalogProductSummaryDto
import com.m404.shared.model.CatalogShopDetailDto

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * ViewModel de la boutique vendeur du catalogue.
 * La pagination (loadMore) est gérée côté VM.
 */
class VendorCatalogShopViewModel : ViewModel() {

    private val api = VendorCatalogApi(MarketplaceApp.getInstance().httpClient)
    private val _state = MutableStateFlow<UiState>(UiState.Loading)
    val state: StateFlow<UiState> = _state
    /**
     * Empty until load is called; refresh and loadMore reuse it.
     */
    private var currentSlug = ""

    /**
     * Charge la première page de la boutique.
     */
    fun load(slug: String) {
        currentSlug = slug
        viewModelScope.launch {
            // Going back to Loading hides the old content, whereas refresh keeps it on screen.
            _state.value = UiState.Loading
            fetchShop(slug, page = 1)
        }
    }

    /**
     * Rafraîchissement : recharge la page 1.
     */
    fun refresh() {
        viewModelScope.launch {
            // Only Content gets the refresh flag; from Loading or Error nothing changes until
            // fetchShop replaces the state.
            _state.update { state ->
                when (state) {
                    is UiState.Content -> state.copy(isRefreshing = true)
                    else -> state
                }
            }
            fetchShop(currentSlug, page = 1)
        }
    }

    /**
     * Pagination : charge la page suivante et accumule les produits.
     */
    fun loadMore() {
        val state = _state.value
        // Skips the call while there is no Content or another page request is running.
        if (state !is UiState.Content || state.isLoadingMore) return
        // For example, with currentPage 3 and lastPage 3 there is no further page to request.
        if (state.currentPage >= state.lastPage) return

        viewModelScope.launch {
            _state.update { curr ->
                if (curr is UiState.Content) curr.copy(isLoadingMore = true) else curr
            }
            // Asks for the page after the snapshot. The result is appended only if currentPage
            // still matches that snapshot. On failure only the flag is cleared and the loaded
            // products stay.
            api.getShop(currentSlug, state.currentPage + 1).fold(
                onSuccess = { response ->
                    _state.update { curr ->
                        if (curr is UiState.Content && curr.currentPage == state.currentPage) curr.copy(
                            products = curr.products + response.products.data,
                            currentPage = response.products.currentPage,
                            lastPage = response.products.lastPage,
                            isLoadingMore = false,
                        ) else curr
                    }
                },
                onFailure = {
                    _state.update { curr ->
                        if (curr is UiState.Content) curr.copy(isLoadingMore = false) else curr
                    }
                },
            )
        }
    }

    /**
     * On success the state is rebuilt from the response alone, so any pages appended earlier are
     * dropped. On failure the state becomes Error, even during a refresh.
     */
    private suspend fun fetchShop(slug: String, page: Int) {
        api.getShop(slug, page).fold(
            onSuccess = { response ->
                _state.value = UiState.Content(
                    shop = response.shop,
                    products = response.products.data,
                    currentPage = response.products.currentPage,
                    lastPage = response.products.lastPage,
                    isLoadingMore = false,
                    isRefreshing = false,
                )
            },
            onFailure = { e ->
                _state.value = UiState.Error(e.message ?: "Erreur inconnue")
            },
        )
    }

    sealed class UiState {
        data object Loading : UiState()
        /**
         * The defaults describe a single page with no products and no request in progress.
         */
        data class Content(
            val shop: CatalogShopDetailDto,
            val products: List<CatalogProductSummaryDto> = emptyList(),
            val currentPage: Int = 1,
            val lastPage: Int = 1,
            val isLoadingMore: Boolean = false,
            val isRefreshing: Boolean = false,
        ) : UiState()

        data class Error(val message: String) : UiState()
    }
}
