/*
 * Holds three separate views of a vendor's orders, each exposed as a read-only StateFlow over a
 * sealed state type: a paged order list with a status filter, express orders shown with the list
 * of livreurs, and pending pickups. The paged list is driven by load, refresh and loadMore, and
 * each request of that list replaces or extends the one shared `_state`. Express and pickup data
 * load lazily the first time their tab is selected, and a flag records each success so the load is
 * not repeated. Every network call runs in viewModelScope, and each result is folded into a new
 * state value.
 */
package com.m404.app.ui.vendor

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import com.m404.app.MarketplaceApp
import com.m404.app.R
import com.m404.app.data.api.LivreurApi
import com.m404.shared.api.VendorOrderApi
import com.m404.shared.api.VendorPickupApi
import com.m404.shared.model.PaginationDto
import com.m404.shared.model.PendingPickupDto
import com.m404.shared.model.VendorExpressOrderDto
import com.m404.shared.model.VendorLivreurDto
import com.m404.shared.model.VendorOrderSummaryDto

import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update

/**
 * ViewModel for vendor order list.
 */
class VendorOrderListViewModel : ViewModel() {

    /**
     * All three clients share the app-wide httpClient; only the order and pickup clients also take
     * apiCacheManager, and only their calls here pass a forceRefresh flag.
     */
    private val api = VendorOrderApi(MarketplaceApp.instance.httpClient, MarketplaceApp.instance.apiCacheManager)
    private val livreurApi = LivreurApi(MarketplaceApp.instance.httpClient)
    private val pickupApi = VendorPickupApi(MarketplaceApp.instance.httpClient, MarketplaceApp.instance.apiCacheManager)

    sealed class UiState {
        data object Loading : UiState()
        // isLoadingMore lets loadMore refuse overlapping page requests, and toastMessage reports a
        // failed next page while the loaded orders stay on screen until clearToastMessage resets
        // it.
        data class Content(
            val orders: List<VendorOrderSummaryDto>,
            val pagination: PaginationDto,
            val selectedStatus: String? = null,
            val statuses: List<String> = emptyList(),
            val isLoadingMore: Boolean = false,
            val isRefreshing: Boolean = false,
            val toastMessage: String? = null
        ) : UiState()
        // Empty keeps the selected status, so the chosen filter is still known when a status has
        // no orders.
        data class Empty(val selectedStatus: String? = null) : UiState()
        data class Error(val message: String) : UiState()
    }

    sealed class ExpressUiState {
        data object Loading : ExpressUiState()
        data class Content(
            val orders: List<VendorExpressOrderDto>,
            val livreurs: List<VendorLivreurDto>,
            val isRefreshing: Boolean = false
        ) : ExpressUiState()
        data class Error(val message: String) : ExpressUiState()
        data object Empty : ExpressUiState()
    }

    sealed class PickupUiState {
        data object Loading : PickupUiState()
        data class Content(
            val pickups: List<PendingPickupDto>,
            val isRefreshing: Boolean = false
        ) : PickupUiState()
        data class Error(val message: String) : PickupUiState()
        data object Empty : PickupUiState()
    }

    private val _state = MutableStateFlow<UiState>(UiState.Loading)
    val state: StateFlow<UiState> = _state

    private val _expressState = MutableStateFlow<ExpressUiState>(ExpressUiState.Loading)
    val expressState: StateFlow<ExpressUiState> = _expressState

    private val _pickupState = MutableStateFlow<PickupUiState>(PickupUiState.Loading)
    val pickupState: StateFlow<PickupUiState> = _pickupState

    /** Selected tab index; 2 shows express orders, 3 pending pickups. */
    private val _selectedTab = MutableStateFlow(0)
    val selectedTab: StateFlow<Int> = _selectedTab

    /**
     * Set synchronously in load before its coroutine starts, so refresh and loadMore reuse the
     * last filter, including null.
     */
    private var currentStatus: String? = null
    /**
     * These flags become true only on a successful load (Empty included), so a failed load is
     * tried again the next time its tab is selected; the refresh methods never set them.
     */
    private var expressLoaded = false
    private var pickupLoaded = false

    /**
     * For example, the first selection of 2 starts loadExpressOrders, and selecting 2 again after
     * it succeeded only updates the index; any other index only updates the index.
     */
    fun selectTab(index: Int) {
        _selectedTab.value = index
        if (index == 2 && !expressLoaded) {
            loadExpressOrders()
        }
        if (index == 3 && !pickupLoaded) {
            loadPickupOrders()
        }
    }

    /**
     * The whole list is swapped for Loading, then page 1 is fetched for the new status.
     */
    fun load(status: String? = null) {
        currentStatus = status
        viewModelScope.launch {
            _state.value = UiState.Loading
            fetchOrders(status, page = 1)
        }
    }

    /**
     * Only a Content state gets the refreshing flag, so the orders stay visible; from Loading,
     * Empty or Error the old state stays until the fetch replaces it, and the new Content built by
     * fetchOrders has isRefreshing false again.
     */
    fun refresh() {
        val current = _state.value as? UiState.Content
        if (current != null) {
            _state.value = current.copy(isRefreshing = true)
        }
        viewModelScope.launch {
            fetchOrders(currentStatus, page = 1, forceRefresh = true)
        }
    }

    /**
     * The checks run inside the coroutine. Example: with currentPage 2 and lastPage 5 the state is
     * marked loading and page 3 is requested; with currentPage 5 and lastPage 5, or while a page
     * is already loading, nothing happens.
     */
    fun loadMore() {
        viewModelScope.launch {
            val current = _state.value as? UiState.Content ?: return@launch
            if (current.isLoadingMore) return@launch
            if (current.pagination.currentPage >= current.pagination.lastPage) return@launch

            _state.value = current.copy(isLoadingMore = true)
            fetchMoreOrders(currentStatus, current.pagination.currentPage + 1)
        }
    }

    /**
     * Behaves exactly like load, so a new filter restarts at page 1 behind a Loading state.
     */
    fun filterByStatus(status: String?) {
        load(status)
    }

    fun clearToastMessage() {
        _state.update { if (it is UiState.Content) it.copy(toastMessage = null) else it }
    }

    /**
     * Builds a fresh state from page 1 alone, which drops earlier pages, any toast message and
     * both loading flags; an empty order list gives Empty, and a failure without a message uses
     * the fixed fallback text.
     */
    private suspend fun fetchOrders(status: String?, page: Int, forceRefresh: Boolean = false) {
        api.getOrders(status, page, forceRefresh).fold(
            onSuccess = { response ->
                if (response.orders.isEmpty()) {
                    _state.value = UiState.Empty(selectedStatus = status)
                } else {
                    _state.value = UiState.Content(
                        orders = response.orders,
                        pagination = response.pagination,
                        selectedStatus = status,
                        statuses = response.statuses
                    )
                }
            },
            onFailure = { error ->
                _state.value = UiState.Error(error.message ?: "Erreur lors du chargement")
            }
        )
    }

    private suspend fun fetchMoreOrders(status: String?, page: Int) {
        // The snapshot is taken before the request. When the response arrives, the new page is
        // appended to the state current at that time, only if that state still awaits this page.
        val currentState = _state.value as? UiState.Content ?: return
        // Next pages are requested without forceRefresh.
        api.getOrders(status, page).fold(
            onSuccess = { response ->
                _state.update {
                    // If a refresh or a new filter replaced the state while this page was in
                    // flight, the pagination or status differs and the response is dropped.
                    // Otherwise it is appended, e.g. 20 shown orders plus 20 from page 3 give 40,
                    // with no removal of duplicates.
                    if (it is UiState.Content && it.isLoadingMore && it.selectedStatus == status &&
                        it.pagination == currentState.pagination
                    ) {
                        it.copy(
                            orders = it.orders + response.orders,
                            pagination = response.pagination,
                            isLoadingMore = false
                        )
                    } else it
                }
            },
            onFailure = { error ->
                _state.update {
                    // A failed page keeps the list as it is and only clears the loading flag and
                    // sets the toast text, under the same staleness check as the success branch.
                    if (it is UiState.Content && it.isLoadingMore && it.selectedStatus == status &&
                        it.pagination == currentState.pagination
                    ) {
                        it.copy(
                            isLoadingMore = false,
                            toastMessage = error.message ?: "Erreur lors du chargement"
                        )
                    } else it
                }
            }
        )
    }

    fun loadExpressOrders() {
        viewModelScope.launch {
            _expressState.value = ExpressUiState.Loading
            // The two requests run one after the other, and only the orders result decides the
            // state.
            val ordersResult = livreurApi.getVendorExpressOrders()
            val livreursResult = livreurApi.getVendorLivreurs()

            ordersResult.fold(
                onSuccess = { response ->
                    val livreurs = livreursResult.getOrNull()?.livreurs ?: emptyList()
                    if (response.orders.isEmpty()) {
                        _expressState.value = ExpressUiState.Empty
                    } else {
                        _expressState.value = ExpressUiState.Content(
                            orders = response.orders,
                            livreurs = livreurs
                        )
                    }
                    expressLoaded = true
                },
                onFailure = { error ->
                    _expressState.value = ExpressUiState.Error(
                        error.message ?: MarketplaceApp.instance.getString(R.string.error_occurred)
                    )
                }
            )
        }
    }

    /**
     * Repeats the load logic without first showing Loading, and leaves expressLoaded untouched;
     * neither request passes forceRefresh.
     */
    fun refreshExpressOrders() {
        val current = _expressState.value as? ExpressUiState.Content
        if (current != null) {
            _expressState.value = current.copy(isRefreshing = true)
        }
        viewModelScope.launch {
            val ordersResult = livreurApi.getVendorExpressOrders()
            val livreursResult = livreurApi.getVendorLivreurs()

            ordersResult.fold(
                onSuccess = { response ->
                    val livreurs = livreursResult.getOrNull()?.livreurs ?: emptyList()
                    if (response.orders.isEmpty()) {
                        _expressState.value = ExpressUiState.Empty
                    } else {
                        _expressState.value = ExpressUiState.Content(
                            orders = response.orders,
                            livreurs = livreurs
                        )
                    }
                },
                onFailure = { error ->
                    _expressState.value = ExpressUiState.Error(
                        error.message ?: MarketplaceApp.instance.getString(R.string.error_occurred)
                    )
                }
            )
        }
    }

    /**
     * Suspends only for the assignment call, then starts a reload whatever the outcome and returns
     * without waiting for it; map turns a success into Unit and passes a failure through
     * unchanged.
     */
    suspend fun assignLivreur(orderId: String, livreurId: String): Result<Unit> {
        val result = livreurApi.assignLivreur(orderId, livreurId)
        loadExpressOrders()
        return result.map { }
    }

    fun loadPickupOrders() {
        viewModelScope.launch {
            _pickupState.value = PickupUiState.Loading
            // Called with its default arguments, unlike refreshPickupOrders, which passes
            // forceRefresh = true.
            val result = pickupApi.getPendingPickups()
            result.fold(
                onSuccess = { response ->
                    if (response.pendingPickups.isEmpty()) {
                        _pickupState.value = PickupUiState.Empty
                    } else {
                        _pickupState.value = PickupUiState.Content(pickups = response.pendingPickups)
                    }
                    pickupLoaded = true
                },
                onFailure = { error ->
                    _pickupState.value = PickupUiState.Error(
                        error.message ?: MarketplaceApp.instance.getString(R.string.error_occurred)
                    )
                }
            )
        }
    }

    fun refreshPickupOrders() {
        val current = _pickupState.value as? PickupUiState.Content
        if (current != null) {
            _pickupState.value = current.copy(isRefreshing = true)
        }
        viewModelScope.launch {
            // A successful forced fetch always builds a new Content whose isRefreshing is false,
            // or Empty when no pickups remain.
            pickupApi.getPendingPickups(forceRefresh = true).fold(
                onSuccess = { response ->
                    if (response.pendingPickups.isEmpty()) {
                        _pickupState.value = PickupUiState.Empty
                    } else {
                        _pickupState.value = PickupUiState.Content(pickups = response.pendingPickups)
                    }
                },
                onFailure = { error ->
                    _pickupState.value = PickupUiState.Error(
                        error.message ?: MarketplaceApp.instance.getString(R.string.error_occurred)
                    )
                }
            )
        }
    }

    /** Takes an order off the shown list (the server keeps it). */
    fun removeOrder(orderId: String) {
        // Only a Content state changes, and its pagination is kept as is; removing the last order
        // leaves Content with an empty list rather than Empty.
        _state.update { if (it is UiState.Content) it.copy(orders = it.orders.filterNot { o -> o.id == orderId }) else it }
    }

    /** Sets a failed express load aside: the tab shows no orders until it is loaded again. */
    fun clearExpressError() {
        // Only an Error changes; since a failure never set expressLoaded, selecting tab 2 again
        // still starts a new load.
        if (_expressState.value is ExpressUiState.Error) _expressState.value = ExpressUiState.Empty
    }

    /** Sets a failed pickup load aside: the tab shows no pickups until it is loaded again. */
    fun clearPickupError() {
        // As with express, pickupLoaded is still false after a failure, so selecting tab 3 again
        // reloads the pickups.
        if (_pickupState.value is PickupUiState.Error) _pickupState.value = PickupUiState.Empty
    }
}
