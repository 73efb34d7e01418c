/*
 * Holds the state of one shop's detail screen as a StateFlow that moves from Loading to Content or
 * Error. Both load and refresh go through fetchShop, which fetches page 1 and replaces the whole
 * state. loadMoreProducts fetches the next page and appends its products to the existing Content.
 * currentSlug is set by load and read by the other fetching calls, so refresh and loadMoreProducts
 * do nothing until load has run.
 */
package com.m404.app.ui.shops

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.m404.app.MarketplaceApp
import com.m404.shared.api.ShopApi
import com.m404.shared.cache.CacheManager
import com.m404.shared.model.ReviewDto
import com.m404.shared.model.ShopFullDto
import com.m404.shared.model.ShopProductDto
import com.m404.shared.network.PlatformHttpClient
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class ShopDetailViewModel : ViewModel() {

    sealed class UiState {
        data object Loading : UiState()
        /**
         * Paging fields start at page 1 with no more products. hasMoreProducts is derived as
         * currentPage < lastPage, so page 2 of 5 gives true and page 5 of 5 gives false.
         */
        data class Content(
            val shop: ShopFullDto,
            val products: List<ShopProductDto>,
            val reviews: List<ReviewDto>,
            val ratingDistribution: Map<String, Int>,
            val selectedTab: SelectedTab = SelectedTab.PRODUCTS,
            val isRefreshing: Boolean = false,
            val isLoadingMore: Boolean = false,
            val productsCurrentPage: Int = 1,
            val productsLastPage: Int = 1,
            val hasMoreProducts: Boolean = false
        ) : UiState()
        data class Error(val message: String) : UiState()
    }

    enum class SelectedTab { PRODUCTS, REVIEWS }

    /**
     * Both casts throw ClassCastException if the app singleton holds objects of other types.
     */
    private val api = ShopApi(
        MarketplaceApp.instance.httpClient as PlatformHttpClient,
        MarketplaceApp.instance.apiCacheManager as CacheManager
    )

    private val _state = MutableStateFlow<UiState>(UiState.Loading)
    val state: StateFlow<UiState> = _state

    private var currentSlug: String? = null

    fun load(slug: String) {
        currentSlug = slug
        viewModelScope.launch {
            // Loading replaces any existing Content, so a new load drops the products, pages and
            // tab selection already shown.
            _state.value = UiState.Loading
            fetchShop(slug, 1)
        }
    }

    fun refresh() {
        val slug = currentSlug ?: return
        viewModelScope.launch {
            val current = _state.value
            if (current is UiState.Content) {
                // Content stays visible with only the flag set; from Loading or Error no flag is
                // shown. fetchShop then builds a fresh Content, which clears isRefreshing, resets
                // the tab to PRODUCTS and keeps only page 1.
                _state.value = current.copy(isRefreshing = true)
            }
            fetchShop(slug, 1, forceRefresh = true)
        }
    }

    fun loadMoreProducts() {
        val slug = currentSlug ?: return
        viewModelScope.launch {
            val content = _state.value as? UiState.Content ?: return@launch
            // This guard blocks a second page request while one is in flight, and any request past
            // the last page.
            if (content.isLoadingMore || !content.hasMoreProducts) return@launch

            // For example, with page 2 of 4 loaded, this requests page 3.
            val nextPage = content.productsCurrentPage + 1
            _state.value = content.copy(isLoadingMore = true)

            api.getShop(slug, page = nextPage).fold(
                onSuccess = { data ->
                    _state.update { current ->
                        if (current is UiState.Content) {
                            // Applied to the state as it is now, not the captured content, so a
                            // tab change made during the request is kept. The result is dropped if
                            // the state is no longer Content.
                            current.copy(
                                products = current.products + data.products.data,
                                isRefreshing = false,
                                isLoadingMore = false,
                                productsCurrentPage = data.products.currentPage,
                                productsLastPage = data.products.lastPage,
                                hasMoreProducts = data.products.currentPage < data.products.lastPage
                            )
                        } else current
                    }
                },
                onFailure = {
                    _state.update { current ->
                        if (current is UiState.Content) current.copy(isLoadingMore = false)
                        else current
                    }
                }
            )
        }
    }

    fun selectTab(tab: SelectedTab) {
        _state.update { current ->
            if (current is UiState.Content) current.copy(selectedTab = tab)
            else current
        }
    }

    /**
     * On failure, Error replaces any shown Content, including during a refresh.
     */
    private suspend fun fetchShop(slug: String, page: Int, forceRefresh: Boolean = false) {
        api.getShop(slug, page = page, forceRefresh = forceRefresh).fold(
            onSuccess = { data ->
                _state.value = UiState.Content(
                    shop = data.shop,
                    products = data.products.data,
                    reviews = data.recentReviews,
                    ratingDistribution = data.ratingDistribution,
                    hasMoreProducts = data.products.currentPage < data.products.lastPage,
                    productsCurrentPage = data.products.currentPage,
                    productsLastPage = data.products.lastPage
                )
            },
            onFailure = { error ->
                _state.value = UiState.Error(error.message ?: "Erreur inconnue")
            }
        )
    }
}
