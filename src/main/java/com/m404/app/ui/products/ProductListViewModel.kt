/*
 * Holds the product-list screen's state in one StateFlow and feeds it from two sources: paged,
 * filtered results from ProductApi for the standard and slow tabs, and a single unpaged,
 * location-based list from ExpressApi for the express tab. Public actions change currentFilters or
 * the stored coordinates, then launch work on viewModelScope. fetchProducts builds a new Content
 * on success and copies its products, pagination and sections into per-tab caches, which
 * selectDeliveryMode reads to switch tabs without a request. A result that arrives after the tab
 * changed is dropped by comparing the mode captured at request time with currentDeliveryMode.
 */
package com.m404.app.ui.products

import android.util.Log
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import coil.Coil
import com.m404.app.MarketplaceApp
import com.m404.app.data.api.ProductApi
import com.m404.app.data.cache.ProductImagePreloader
import com.m404.app.ui.products.components.DeliveryMode
import com.m404.shared.api.ExpressApi
import com.m404.shared.cache.CacheManager
import com.m404.shared.model.CategorySectionDto
import com.m404.shared.model.ExpressProductDto
import com.m404.shared.model.ExpressProductInfo
import com.m404.shared.model.FiltersInfo
import com.m404.shared.model.ProductFilterParams
import com.m404.shared.model.ProductSummaryDto
import com.m404.shared.network.PlatformHttpClient
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * Reads its HTTP client and cache manager from MarketplaceApp.instance in property initialisers,
 * so the application instance must exist before this view model is constructed.
 */
class ProductListViewModel : ViewModel() {

    private val api = ProductApi(MarketplaceApp.instance.httpClient, MarketplaceApp.instance.apiCacheManager)
    /**
     * Shares the same client and cache manager as api, cast to the types ExpressApi takes.
     */
    private val expressApi = ExpressApi(
        MarketplaceApp.instance.httpClient as PlatformHttpClient,
        MarketplaceApp.instance.apiCacheManager as CacheManager
    )

    // --- UI State ---
    sealed class UiState {
        // Initial value, also set by load() and by applyFilters when no Content exists yet.
        data object Loading : UiState()

        // Carries both lists: products for the standard and slow tabs, expressProducts for the
        // express tab, with deliveryMode saying which tab is shown. Flag-only actions (spinners,
        // location prompts, debug text) change this state only when it is already Content.
        data class Content(
            val products: List<ProductSummaryDto>,
            val featuredProducts: List<ProductSummaryDto> = emptyList(),
            val categorySections: List<CategorySectionDto> = emptyList(),
            val pagination: PaginationInfo,
            val filters: FiltersInfo,
            val activeFilters: ProductFilterParams,
            val isRefreshing: Boolean = false,
            val isLoadingMore: Boolean = false,
            val expressEligible: Map<String, ExpressProductInfo> = emptyMap(),
            val hasExpressLocation: Boolean = false,
            val expressDebug: String? = null,
            val deliveryMode: DeliveryMode = DeliveryMode.STANDARD,
            val isRequestingLocation: Boolean = false,
            val isFetchingLocation: Boolean = false,
            val expressProducts: List<ExpressProductDto> = emptyList()
        ) : UiState()

        // Replaces the whole Content. A later successful fetchProducts recovers from it, because
        // that path builds a new Content rather than copying the current one.
        data class Error(val message: String) : UiState()
    }

    /**
     * fetchProducts derives hasMore as currentPage < lastPage: page 2 of 5 gives true, page 5 of 5
     * gives false. The express tab uses 1, 1, size, false, so loadMore does nothing there.
     */
    data class PaginationInfo(
        val currentPage: Int,
        val lastPage: Int,
        val total: Int,
        val hasMore: Boolean
    )

    companion object {
        private const val TAG = "EXPRESS_ViewModel"
    }

    /**
     * Starts as Loading; the UI sees it read-only through state.
     */
    private val _state = MutableStateFlow<UiState>(UiState.Loading)
    val state: StateFlow<UiState> = _state

    /**
     * Parameters for the next getProducts call. loadMore advances page by one and fetchProducts
     * steps it back if that page fails.
     */
    private var currentFilters = ProductFilterParams()
    /**
     * Last eligibility map from checkExpressEligibility. fetchProducts copies it into every
     * Content it builds, so eligibility survives page reloads and filter changes.
     */
    private var expressEligibleCache: Map<String, ExpressProductInfo> = emptyMap()
    /**
     * Both stay null until setExpressLocation or setExpressLocationForTab runs;
     * loadExpressProducts needs both non-null.
     */
    private var expressLocationLat: Double? = null
    private var expressLocationLng: Double? = null

    // Cache per tab (mode -> data)
    private val tabCache = mutableMapOf<DeliveryMode, List<ProductSummaryDto>>()
    /**
     * Written by fetchProducts on each success and by selectDeliveryMode when leaving a tab. load
     * clears all entries; refresh and applyFilters drop only the current tab's entry.
     */
    private val tabPaginationCache = mutableMapOf<DeliveryMode, PaginationInfo>()
    private val tabCategorySectionsCache = mutableMapOf<
        DeliveryMode,
        List<CategorySectionDto>
    >()
    /**
     * Tab the user is on. Fetch callbacks compare it with the mode at request time to discard
     * stale results.
     */
    private var currentDeliveryMode = DeliveryMode.STANDARD

    fun load() {
        viewModelScope.launch {
            _state.value = UiState.Loading
            // Ensure we start with Tous (standard) mode
            currentFilters = ProductFilterParams(deliveryMode = "standard")
            currentDeliveryMode = DeliveryMode.STANDARD
            // Emptying all three caches means every other tab fetches again on its next visit.
            tabCache.clear()
            tabPaginationCache.clear()
            tabCategorySectionsCache.clear()
            fetchProducts()
        }
    }

    fun refresh() {
        viewModelScope.launch {
            // The express list has no pages or filter state, so refresh reloads it from the stored
            // coordinates instead.
            if (currentDeliveryMode == DeliveryMode.EXPRESS) {
                loadExpressProducts()
                return@launch
            }
            val current = _state.value
            if (current is UiState.Content) {
                // The refresh spinner is shown only over existing content; from Loading or Error
                // the fetch runs without it.
                _state.value = current.copy(isRefreshing = true)
            }
            // Only the page resets; the other filters and the delivery mode are kept.
            currentFilters = currentFilters.copy(page = 1)
            // Clear cache for current tab to re-fetch fresh data
            tabCache.remove(currentDeliveryMode)
            tabPaginationCache.remove(currentDeliveryMode)
            tabCategorySectionsCache.remove(currentDeliveryMode)
            fetchProducts(isRefresh = true, forceRefresh = true)
        }
    }

    fun loadMore() {
        viewModelScope.launch {
            val current = _state.value
            // All three checks together stop a repeated scroll trigger from advancing the page
            // twice. Example: on page 2 of 5 the next request asks for page 3; if it fails,
            // fetchProducts sets page back to 2.
            if (current is UiState.Content && current.pagination.hasMore && !current.isLoadingMore) {
                _state.value = current.copy(isLoadingMore = true)
                currentFilters = currentFilters.copy(page = currentFilters.page + 1)
                fetchProducts(isLoadMore = true)
            }
        }
    }

    /**
     * Builds currentFilters from scratch, so any argument not passed falls back to its default;
     * this is why removeFilter passes the other filters back in. Coordinates are sent only when
     * expressOnly is true.
     */
    fun applyFilters(
        priceMin: Double? = null,
        priceMax: Double? = null,
        shipsFrom: String? = null,
        type: String? = null,
        sort: String = "newest",
        expressOnly: Boolean = false,
        categoryId: Int? = null
    ) {
        viewModelScope.launch {
            val current = _state.value
            if (current is UiState.Content) {
                _state.value = current.copy(isRefreshing = true)
            } else {
                _state.value = UiState.Loading
            }
            // page = 1 restarts paging, because the filtered result set differs from the one being
            // scrolled.
            currentFilters = ProductFilterParams(
                page = 1,
                priceMin = priceMin,
                priceMax = priceMax,
                shipsFrom = shipsFrom,
                type = type,
                sort = sort,
                expressOnly = expressOnly,
                lat = if (expressOnly) expressLocationLat else null,
                lng = if (expressOnly) expressLocationLng else null,
                categoryId = categoryId,
                deliveryMode = currentDeliveryMode.let { mode ->
                    when (mode) {
                        // The express tab maps to null, so no delivery-mode filter is sent in that
                        // case.
                        DeliveryMode.SLOW     -> "slow"
                        DeliveryMode.STANDARD -> "standard"
                        DeliveryMode.EXPRESS  -> null
                    }
                }
            )
            // Clear active tab cache so next tab switch doesn't use stale filtered data
            tabCache.remove(currentDeliveryMode)
            tabPaginationCache.remove(currentDeliveryMode)
            tabCategorySectionsCache.remove(currentDeliveryMode)
            fetchProducts()
        }
    }

    fun clearFilters() {
        // Stays on the current tab, because applyFilters takes deliveryMode from
        // currentDeliveryMode; sort "newest" matches that parameter's default.
        applyFilters(sort = "newest")
    }

    /**
     * Remove a single filter key without clearing all others.
     * @param filterKey one of "price", "shipsFrom", "type", "express", "category"
     */
    fun removeFilter(filterKey: String) {
        val f = currentFilters
        // Each branch leaves out only its own arguments, letting them fall back to defaults:
        // "price" drops both bounds, and "express" drops expressOnly and with it the coordinates.
        // Any other key does nothing.
        when (filterKey) {
            "price"     -> applyFilters(shipsFrom = f.shipsFrom, type = f.type, sort = f.sort, expressOnly = f.expressOnly, categoryId = f.categoryId)
            "shipsFrom" -> applyFilters(priceMin = f.priceMin, priceMax = f.priceMax, type = f.type, sort = f.sort, expressOnly = f.expressOnly, categoryId = f.categoryId)
            "type"      -> applyFilters(priceMin = f.priceMin, priceMax = f.priceMax, shipsFrom = f.shipsFrom, sort = f.sort, expressOnly = f.expressOnly, categoryId = f.categoryId)
            "express"   -> applyFilters(priceMin = f.priceMin, priceMax = f.priceMax, shipsFrom = f.shipsFrom, type = f.type, sort = f.sort, categoryId = f.categoryId)
            "category"  -> applyFilters(priceMin = f.priceMin, priceMax = f.priceMax, shipsFrom = f.shipsFrom, type = f.type, sort = f.sort, expressOnly = f.expressOnly)
        }
    }

    fun setExpressLocation(lat: Double, lng: Double) {
        Log.d(TAG, "setExpressLocation() called — lat=$lat, lng=$lng")
        // The coordinates are stored synchronously, before the eligibility request, so any fetch
        // or express load started afterwards can already use them.
        expressLocationLat = lat
        expressLocationLng = lng
        // Show debug in UI
        _state.update { state ->
            if (state is UiState.Content) state.copy(
                expressDebug = "Location: $lat, $lng — appel API en cours..."
            ) else state
        }
        viewModelScope.launch {
            Log.d(TAG, "Calling api.checkExpressEligibility(lat=$lat, lng=$lng)...")
            api.checkExpressEligibility(lat, lng)
                .onSuccess { result ->
                    Log.d(TAG, "API SUCCESS — ${result.eligibleProducts.size} eligible products: ${result.eligibleProducts.keys}")
                    // The cache is updated even when the state is not Content, so the next Content
                    // built by fetchProducts still receives the map.
                    expressEligibleCache = result.eligibleProducts
                    _state.update { state ->
                        if (state is UiState.Content) {
                            Log.d(TAG, "State updated — hasExpressLocation=true, expressEligible=${expressEligibleCache.size} items")
                            state.copy(
                                expressEligible = expressEligibleCache,
                                hasExpressLocation = true,
                                expressDebug = "OK — ${result.eligibleProducts.size} produits eligibles (lat=$lat, lng=$lng)"
                            )
                        } else {
                            Log.w(TAG, "State is NOT Content (${state::class.simpleName}) — cannot update express data")
                            state
                        }
                    }
                }
                .onFailure { error ->
                    Log.e(TAG, "API FAILURE — ${error::class.simpleName}: ${error.message}", error)
                    // On failure the earlier eligibility map and hasExpressLocation stay as they
                    // were; only the debug text changes.
                    _state.update { state ->
                        if (state is UiState.Content) state.copy(
                            expressDebug = "ERREUR API: ${error::class.simpleName}: ${error.message}"
                        ) else state
                    }
                }
        }
    }

    /**
     * Works synchronously and does not change the tab or reload anything; expressProducts already
     * shown stay in the state.
     */
    fun clearExpressLocation() {
        expressLocationLat = null
        expressLocationLng = null
        expressEligibleCache = emptyMap()
        _state.update { state ->
            if (state is UiState.Content) {
                state.copy(expressEligible = emptyMap(), hasExpressLocation = false)
            } else {
                state
            }
        }
    }

    fun selectDeliveryMode(mode: DeliveryMode) {
        // Selecting the current tab again neither saves nor reloads anything.
        if (currentDeliveryMode == mode) return

        // Save current tab data to cache
        val currentState = _state.value
        // The outgoing tab is saved under the old mode, so this must run before
        // currentDeliveryMode is reassigned.
        if (currentState is UiState.Content) {
            tabCache[currentDeliveryMode] = currentState.products
            tabPaginationCache[currentDeliveryMode] = currentState.pagination
            tabCategorySectionsCache[currentDeliveryMode] = currentState.categorySections
        }

        // Set before the coroutine starts, so an in-flight fetch for the old tab sees a different
        // mode and drops its result.
        currentDeliveryMode = mode

        viewModelScope.launch {
            // Check if we have cached data for this tab
            val cachedProducts = tabCache[mode]
            val cachedPagination = tabPaginationCache[mode]
            val cachedCategorySections = tabCategorySectionsCache[mode].orEmpty()

            // With known coordinates the express branch reloads from the network and does not use
            // cachedProducts.
            if (mode == DeliveryMode.EXPRESS) {
                // For Express mode, we need the visitor's lat/lng
                val lat = expressLocationLat
                val lng = expressLocationLng
                if (lat != null && lng != null) {
                    // Location already set, load immediately
                    loadExpressProducts()
                } else {
                    // Show empty state with "Activer la géolocalisation" button
                    _state.update { state ->
                        if (state is UiState.Content) {
                            // Without coordinates this shows a placeholder with
                            // isRequestingLocation set. The fallback pagination 1, 1, 0, false
                            // keeps loadMore idle until a location arrives.
                            state.copy(
                                products = cachedProducts.orEmpty(),
                                categorySections = emptyList(),
                                pagination = cachedPagination ?: PaginationInfo(1, 1, 0, false),
                                deliveryMode = mode,
                                isRefreshing = false,
                                isLoadingMore = false,
                                isRequestingLocation = true
                            )
                        } else {
                            state
                        }
                    }
                }
            } else if (cachedProducts != null && cachedPagination != null) {
                // Standard or Slow mode with cache hit — swap instantly
                currentFilters = currentFilters.copy(
                    page = cachedPagination.currentPage,
                    deliveryMode = if (mode == DeliveryMode.SLOW) "slow" else "standard"
                )
                // Restoring page from the cached pagination lets paging resume where the tab
                // stopped: a tab left on page 3 asks for page 4 on its next loadMore.
                _state.update { state ->
                    if (state is UiState.Content) {
                        state.copy(
                            products = cachedProducts,
                            categorySections = cachedCategorySections,
                            pagination = cachedPagination,
                            deliveryMode = mode,
                            isRefreshing = false,
                            isLoadingMore = false,
                            isRequestingLocation = false
                        )
                    } else {
                        state
                    }
                }
            } else {
                // Standard or Slow mode with no cache — fetch with delivery mode filter
                _state.update { state ->
                    if (state is UiState.Content) {
                        state.copy(isRefreshing = true, deliveryMode = mode, isRequestingLocation = false)
                    } else {
                        state
                    }
                }
                currentFilters = currentFilters.copy(
                    page = 1,
                    deliveryMode = when (mode) {
                        DeliveryMode.SLOW     -> "slow"
                        DeliveryMode.STANDARD -> "standard"
                        // Never reached in practice, because EXPRESS is handled in the first
                        // branch; when is exhaustive over the enum, so the case is still listed.
                        DeliveryMode.EXPRESS  -> null   // handled by the branch above
                    }
                )
                fetchProducts()
            }
        }
    }

    /**
     * Stores the location for the Express tab and loads its products when that tab is active.
     */
    fun setExpressLocationForTab(lat: Double, lng: Double) {
        expressLocationLat = lat
        expressLocationLng = lng
        // Clears both location flags at once so the button leaves its prompt and spinner before
        // any request starts.
        _state.update { state ->
            if (state is UiState.Content) {
                state.copy(isRequestingLocation = false, isFetchingLocation = false)
            } else {
                state
            }
        }
        viewModelScope.launch {
            // setExpressLocation launches its own coroutine, so the eligibility check and the
            // express product load run concurrently rather than one after the other.
            setExpressLocation(lat, lng) // Eligibility cache
            if (currentDeliveryMode == DeliveryMode.EXPRESS) {
                loadExpressProducts()
            }
        }
    }

    /** Shows the spinner in the location button. */
    fun notifyLocationFetchStarted() {
        // Has no effect outside Content, for example while Loading or Error is shown.
        _state.update { state ->
            if (state is UiState.Content) state.copy(isFetchingLocation = true) else state
        }
    }

    /** Dismisses the location spinner without a result. */
    fun notifyLocationFetchFailed() {
        _state.update { state ->
            if (state is UiState.Content) state.copy(isFetchingLocation = false) else state
        }
    }

    private fun loadExpressProducts() {
        // Returns silently if either coordinate is missing, leaving the state unchanged.
        val lat = expressLocationLat ?: return
        val lng = expressLocationLng ?: return

        viewModelScope.launch {
            _state.update { state ->
                if (state is UiState.Content) {
                    // isLoadingMore is cleared because the express list is a single page and
                    // cannot be paged.
                    state.copy(isRefreshing = true, isLoadingMore = false, deliveryMode = DeliveryMode.EXPRESS)
                } else {
                    state
                }
            }
            
            expressApi.getExpressProducts(lat, lng)
                .onSuccess { result ->
                    if (currentDeliveryMode != DeliveryMode.EXPRESS) return@onSuccess
                    // The express result is one page of everything returned: 12 products give
                    // currentPage 1, lastPage 1, total 12 and hasMore false.
                    val pagination = PaginationInfo(
                        currentPage = 1,
                        lastPage = 1,
                        total = result.products.size,
                        hasMore = false
                    )
                    // Only the pagination is cached for this tab; the products live in the
                    // expressProducts field of the state, not in tabCache.
                    tabPaginationCache[DeliveryMode.EXPRESS] = pagination
                    
                    // products is not touched here; the express tab reads expressProducts.
                    _state.update { state ->
                        if (state is UiState.Content) {
                            state.copy(
                                expressProducts = result.products,
                                pagination = pagination,
                                isRefreshing = false,
                                hasExpressLocation = true,
                                deliveryMode = DeliveryMode.EXPRESS,
                                isRequestingLocation = false
                            )
                        } else {
                            state
                        }
                    }
                }
                .onFailure { error ->
                    Log.e(TAG, "Failed to load express products: ${error.message}")
                    if (currentDeliveryMode != DeliveryMode.EXPRESS) return@onFailure
                    // Unlike a failed load-more, a failed express load replaces the whole state
                    // with Error, but only while the express tab is still selected.
                    _state.value = UiState.Error(error.message ?: "Erreur inconnue")
                }
        }
    }

    /**
     * Runs inside the caller's coroutine, so callers reach it after changing currentFilters and
     * the tab state. requestMode pins the tab this request belongs to.
     */
    private suspend fun fetchProducts(isRefresh: Boolean = false, isLoadMore: Boolean = false, forceRefresh: Boolean = false) {
        val requestMode = currentDeliveryMode
        api.getProducts(currentFilters, forceRefresh = forceRefresh)
            .onSuccess { data ->
                if (currentDeliveryMode != requestMode) return@onSuccess
                // Pagination comes from the server page data, not from currentFilters.page.
                val pagination = PaginationInfo(
                    currentPage = data.products.currentPage,
                    lastPage = data.products.lastPage,
                    total = data.products.total,
                    hasMore = data.products.currentPage < data.products.lastPage
                )

                // Pour loadMore on accumule les produits, sinon on remplace la liste
                _state.update { state ->
                    val existingProducts = if (isLoadMore && state is UiState.Content) state.products else null
                    // Load-more appends: 20 products already shown plus a page of 20 gives 40. Any
                    // other call replaces the list with this page.
                    val newProducts = if (existingProducts != null) {
                        existingProducts + data.products.data
                    } else {
                        data.products.data
                    }
                    // During load-more, featured products and category sections from the first
                    // page are kept; a fresh load takes the server's new ones.
                    val existingFeatured = if (isLoadMore && state is UiState.Content) {
                        state.featuredProducts
                    } else {
                        null
                    }
                    val existingCategorySections = if (isLoadMore && state is UiState.Content) {
                        state.categorySections
                    } else {
                        null
                    }

                    // A new Content, not a copy: isRefreshing, isLoadingMore,
                    // isRequestingLocation, isFetchingLocation, expressDebug and expressProducts
                    // return to defaults. hasExpressLocation here depends only on the latitude
                    // being set.
                    val newState = UiState.Content(
                        products = newProducts,
                        featuredProducts = existingFeatured ?: data.featuredProducts,
                        categorySections = existingCategorySections ?: data.categorySections,
                        pagination = pagination,
                        filters = data.filters,
                        activeFilters = currentFilters,
                        expressEligible = expressEligibleCache,
                        hasExpressLocation = expressLocationLat != null,
                        deliveryMode = currentDeliveryMode
                    )

                    // Cache the tab data; preload images on a fresh page load
                    tabCache[currentDeliveryMode] = newProducts
                    tabPaginationCache[currentDeliveryMode] = pagination
                    tabCategorySectionsCache[currentDeliveryMode] = newState.categorySections
                    // Images are preloaded only for fresh loads, and for the whole new list, so
                    // pages added by load-more are not preloaded here.
                    if (!isLoadMore) {
                        // Préchargement Coil
                        ProductImagePreloader.preloadProductList(
                            MarketplaceApp.instance,
                            Coil.imageLoader(MarketplaceApp.instance),
                            newProducts,
                            viewModelScope
                        )
                    }

                    newState
                }
            }
            .onFailure { error ->
                if (currentDeliveryMode != requestMode) return@onFailure
                if (isLoadMore) {
                    // Stepping the page back lets the next loadMore ask for the same page again: a
                    // failed page 3 sets page to 2, and the retry requests 3. The products already
                    // shown stay.
                    currentFilters = currentFilters.copy(page = currentFilters.page - 1)
                    _state.update { state ->
                        if (state is UiState.Content) state.copy(isLoadingMore = false) else state
                    }
                } else {
                    // Any failure other than load-more discards the shown content and replaces it
                    // with Error.
                    _state.value = UiState.Error(error.message ?: "Erreur inconnue")
                }
            }
    }
}
