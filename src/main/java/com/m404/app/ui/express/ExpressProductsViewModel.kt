/*
 * Drives an express-products screen: it waits for a location, opens an express cart of the current
 * type, then pages through products with sort and category filters and adds items to that cart.
 * Every screen change goes through one StateFlow of UiState, and loadProducts alone turns an API
 * result into Content, NoProducts or Error. The other methods copy the current Content to set
 * refresh, paging, adding or dialog flags. Adding a product of another express type while the cart
 * holds items parks the request until confirmCartTypeSwitch or dismissCartTypeSwitch is called.
 */
package com.m404.app.ui.express

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import com.m404.app.MarketplaceApp
import com.m404.shared.api.ExpressApi
import com.m404.shared.cache.CacheManager
import com.m404.shared.model.CategoryTreeItem
import com.m404.shared.model.ExpressProductDto
import com.m404.shared.model.PaginationDto
import com.m404.shared.model.SortOption
import com.m404.shared.network.PlatformHttpClient

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.Job

class ExpressProductsViewModel : ViewModel() {

    /**
     * Built from app-wide singletons; each cast throws ClassCastException if the held object is
     * not that concrete type.
     */
    private val api = ExpressApi(
        MarketplaceApp.instance.httpClient as PlatformHttpClient,
        MarketplaceApp.instance.apiCacheManager as CacheManager
    )

    sealed class UiState {
        data object RequestingLocation : UiState()
        data object Loading : UiState()
        data object NoProducts : UiState()
        // addingProductId and addingProductType are non-null only while an add request is in
        // flight; pendingCartSwitchType is set only while the switch dialog is shown.
        data class Content(
            val products: List<ExpressProductDto>,
            val lat: Double,
            val lng: Double,
            val pagination: PaginationDto,
            val cartCount: Int = 0,
            val isRefreshing: Boolean = false,
            val isLoadingMore: Boolean = false,
            val addingProductId: String? = null,
            val addingProductType: String? = null,
            val toastMessage: String? = null,
            val categories: List<CategoryTreeItem> = emptyList(),
            val sortOptions: List<SortOption> = emptyList(),
            val currentSort: String = "popular",
            val currentCategoryId: Int? = null,
            val expressType: String = "delivery",
            val showCartSwitchDialog: Boolean = false,
            val pendingCartSwitchType: String? = null
        ) : UiState()
        data class Error(val message: String) : UiState()
    }

    /**
     * Stays RequestingLocation until startLocating or setLocation is called.
     */
    private val _state = MutableStateFlow<UiState>(UiState.RequestingLocation)
    val state: StateFlow<UiState> = _state

    /**
     * These private fields decide what is requested; the same-named Content fields are copies
     * written for display on each load.
     */
    private var currentSort: String = "popular"
    private var currentCategoryId: Int? = null
    private var currentExpressType: String = "delivery"
    /**
     * Holds only the latest page fetch so applyFilters can cancel it before it appends an old page
     * onto a freshly filtered list.
     */
    private var loadMoreJob: Job? = null

    fun startLocating() { _state.value = UiState.Loading }

    /**
     * The result of initExpressCart is not checked, so products load even if cart setup failed.
     */
    fun setLocation(lat: Double, lng: Double) {
        viewModelScope.launch {
            _state.value = UiState.Loading
            api.initExpressCart(lat, lng, currentExpressType)
            loadProducts(lat, lng, page = 1)
        }
    }

    /**
     * A failure replaces Content with Error, after which loadMore, refresh and applyFilters return
     * early because they need Content; only setLocation starts over. Each new Content leaves
     * isRefreshing, isLoadingMore, adding, toast and dialog fields at their defaults, which is how
     * refresh and paging flags are cleared.
     */
    private suspend fun loadProducts(lat: Double, lng: Double, page: Int, forceRefresh: Boolean = false) {
        api.getExpressProducts(lat, lng, page, currentSort, currentCategoryId, forceRefresh).fold(
            onSuccess = { response ->
                if (response.products.isEmpty() && page == 1) {
                    // With a category filter, an empty first page keeps Content with an empty list
                    // so the filter controls stay reachable; without one the screen goes to
                    // NoProducts.
                    if (currentCategoryId != null) {
                        _state.value = UiState.Content(
                            emptyList(), lat, lng, response.pagination,
                            (_state.value as? UiState.Content)?.cartCount ?: 0, false, false,
                            categories = response.filters?.categories ?: emptyList(),
                            sortOptions = response.filters?.sortOptions ?: emptyList(),
                            currentSort = currentSort,
                            currentCategoryId = currentCategoryId,
                            expressType = currentExpressType
                        )
                    } else {
                        _state.value = UiState.NoProducts
                    }
                } else {
                    val prev = _state.value
                    // Page 1 replaces the list, later pages append: 20 shown plus 20 from page 2
                    // gives 40.
                    val existing = if (page > 1 && prev is UiState.Content) prev.products else emptyList()
                    _state.value = UiState.Content(
                        products = existing + response.products,
                        lat = lat,
                        lng = lng,
                        pagination = response.pagination,
                        cartCount = (prev as? UiState.Content)?.cartCount ?: 0,
                        categories = response.filters?.categories
                            ?: (prev as? UiState.Content)?.categories ?: emptyList(),
                        sortOptions = response.filters?.sortOptions
                            ?: (prev as? UiState.Content)?.sortOptions ?: emptyList(),
                        currentSort = currentSort,
                        currentCategoryId = currentCategoryId,
                        expressType = currentExpressType
                    )
                }
            },
            onFailure = {
                _state.value = UiState.Error(it.message ?: "Erreur lors du chargement")
            }
        )
    }

    fun applyFilters(sort: String, categoryId: Int?) {
        // Does nothing unless products are already shown. The fields are set before launching so
        // loadProducts reads the new filters.
        val current = _state.value as? UiState.Content ?: return
        currentSort = sort
        currentCategoryId = categoryId
        loadMoreJob?.cancel()
        viewModelScope.launch {
            // Clears a paging spinner left by the cancelled loadMoreJob.
            _state.value = current.copy(isLoadingMore = false)
            loadProducts(current.lat, current.lng, page = 1, forceRefresh = true)
        }
    }

    fun clearFilters() {
        applyFilters("popular", null)
    }

    fun loadMore() {
        val current = _state.value as? UiState.Content ?: return
        // Stops a second fetch while one is running, and stops at the end, e.g. currentPage 3 of
        // lastPage 3.
        if (current.isLoadingMore ||
            current.pagination.currentPage >= current.pagination.lastPage) return

        // Set synchronously before launching, so a repeated call arrives with isLoadingMore true
        // and is rejected.
        _state.value = current.copy(isLoadingMore = true)
        loadMoreJob = viewModelScope.launch {
            loadProducts(current.lat, current.lng, current.pagination.currentPage + 1)
        }
    }

    fun refresh() {
        val current = _state.value as? UiState.Content ?: return
        // isRefreshing falls back to false when loadProducts writes a new Content, or the state
        // becomes Error.
        _state.value = current.copy(isRefreshing = true)
        viewModelScope.launch {
            loadProducts(current.lat, current.lng, page = 1, forceRefresh = true)
        }
    }

    fun addToCart(productId: String, zoneId: String, quantity: Int = 1, expressType: String = "delivery") {
        val current = _state.value as? UiState.Content ?: return

        // A different type with an empty cart skips the dialog and switches directly inside the
        // coroutine below.
        if (expressType != currentExpressType && current.cartCount > 0) {
            // Only one request is kept; a newer one overwrites it.
            pendingCartSwitch = PendingCartSwitch(productId, zoneId, expressType, quantity)
            _state.value = current.copy(
                showCartSwitchDialog = true,
                pendingCartSwitchType = expressType
            )
            return
        }

        _state.value = current.copy(
            addingProductId = productId,
            addingProductType = expressType,
            toastMessage = null
        )
        viewModelScope.launch {
            // The type changes only once the coroutine runs, and the result of initExpressCart is
            // not checked before the add.
            if (expressType != currentExpressType) {
                currentExpressType = expressType
                api.initExpressCart(current.lat, current.lng, expressType)
            }
            api.addToExpressCart(productId, quantity, zoneId).fold(
                onSuccess = { response ->
                    _state.update { s ->
                        (s as? UiState.Content)?.copy(
                            cartCount = response.cartCount,
                            addingProductId = null,
                            addingProductType = null,
                            toastMessage = if (response.success) "Ajouté au panier express"
                                           else response.error ?: response.message,
                            expressType = currentExpressType
                        ) ?: s
                    }
                },
                onFailure = {
                    _state.update { s ->
                        (s as? UiState.Content)?.copy(
                            addingProductId = null,
                            addingProductType = null,
                            toastMessage = it.message ?: "Erreur"
                        ) ?: s
                    }
                }
            )
        }
    }

    /**
     * Set only by addToCart and cleared by confirm or dismiss.
     */
    private var pendingCartSwitch: PendingCartSwitch? = null

    private data class PendingCartSwitch(val productId: String, val zoneId: String, val newType: String, val quantity: Int)

    /**
     * Switches the cart to the parked type, opens a new cart for it and adds the parked product,
     * reporting the outcome like addToCart.
     */
    fun confirmCartTypeSwitch() {
        val current = _state.value as? UiState.Content ?: return
        val pending = pendingCartSwitch ?: return
        /**
         * Cleared first, so a second confirm returns at the check above instead of adding twice.
         */
        pendingCartSwitch = null

        // Change type and init new cart
        currentExpressType = pending.newType
        /**
         * Closes the dialog and marks the product as being added before any network call.
         */
        _state.value = current.copy(
            addingProductId = pending.productId,
            addingProductType = pending.newType,
            toastMessage = null,
            showCartSwitchDialog = false,
            pendingCartSwitchType = null
        )
        viewModelScope.launch {
            // Unlike addToCart, the type is always reinitialised here, since a different type was
            // the reason for the dialog.
            api.initExpressCart(current.lat, current.lng, pending.newType)
            api.addToExpressCart(pending.productId, pending.quantity, pending.zoneId).fold(
                onSuccess = { response ->
                    _state.update { s ->
                        (s as? UiState.Content)?.copy(
                            cartCount = response.cartCount,
                            addingProductId = null,
                            addingProductType = null,
                            toastMessage = if (response.success) "Ajouté au panier express"
                                           else response.error ?: response.message,
                            expressType = currentExpressType
                        ) ?: s
                    }
                },
                onFailure = {
                    _state.update { s ->
                        (s as? UiState.Content)?.copy(
                            addingProductId = null,
                            addingProductType = null,
                            toastMessage = it.message ?: "Erreur"
                        ) ?: s
                    }
                }
            )
        }
    }

    /**
     * Drops the parked request; the express type and cart are unchanged.
     */
    fun dismissCartTypeSwitch() {
        pendingCartSwitch = null
        _state.update { s ->
            (s as? UiState.Content)?.copy(
                showCartSwitchDialog = false,
                pendingCartSwitchType = null
            ) ?: s
        }
    }

    /**
     * Leaves non-Content states untouched.
     */
    fun clearToastMessage() {
        _state.update { s ->
            (s as? UiState.Content)?.copy(toastMessage = null) ?: s
        }
    }
}
