/*
 * Holds the order list screen's state as a StateFlow of UiState, filled through OrderApi. load and
 * filterByStatus show Loading and then fetch page 1. refresh reloads page 1 while the current list
 * stays visible. toggleShowOldCancelled refetches with the flag flipped, and loadMore appends the
 * next page. currentStatus is kept as a field, while the showOldCancelled flag lives only inside
 * Content, so it is lost whenever the state leaves Content.
 */
package com.m404.app.ui.orders

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.m404.app.MarketplaceApp
import com.m404.shared.api.OrderApi
import com.m404.shared.model.OrderSummaryDto
import com.m404.shared.model.PaginationDto
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class OrderListViewModel : ViewModel() {

    /**
     * Only Content holds a list and flags; Empty keeps just the filter, so loadMore and
     * toggleShowOldCancelled do nothing from Empty, Error or Loading.
     */
    sealed class UiState {
        data object Loading : UiState()
        data class Content(
            val orders: List<OrderSummaryDto>,
            val pagination: PaginationDto,
            val selectedStatus: String? = null,
            val statuses: List<String> = emptyList(),
            val hiddenCancelledCount: Int = 0,
            val showOldCancelled: Boolean = false,
            val isLoadingMore: Boolean = false,
            val isRefreshing: Boolean = false,
            val toastMessage: String? = null
        ) : UiState()
        data class Empty(val selectedStatus: String? = null) : UiState()
        data class Error(val message: String) : UiState()
    }

    private val api = OrderApi(
        MarketplaceApp.instance.httpClient,
        MarketplaceApp.instance.apiCacheManager
    )

    private val _state = MutableStateFlow<UiState>(UiState.Loading)
    val state: StateFlow<UiState> = _state

    /**
     * Set synchronously by load, before its coroutine starts, so a refresh or loadMore issued
     * right after already uses the new filter.
     */
    private var currentStatus: String? = null

    init {
        load()
    }

    /**
     * Passes no showOldCancelled, so every load or filter change resets that flag to false.
     */
    fun load(status: String? = null) {
        currentStatus = status
        viewModelScope.launch {
            _state.value = UiState.Loading
            fetchOrders(status, page = 1)
        }
    }

    /**
     * Rafraîchit depuis le serveur.
     * Conserve la liste actuelle et affiche un indicateur discret via isRefreshing.
     */
    fun refresh() {
        viewModelScope.launch {
            // Read before isRefreshing is set; if the state is not Content, the flag defaults to
            // false and the update below leaves the state unchanged.
            val showOld = (_state.value as? UiState.Content)?.showOldCancelled ?: false
            _state.update { s -> if (s is UiState.Content) s.copy(isRefreshing = true) else s }
            fetchOrders(currentStatus, page = 1, showOldCancelled = showOld, forceRefresh = true)
        }
    }

    fun loadMore() {
        viewModelScope.launch {
            val current = _state.value as? UiState.Content ?: return@launch
            // Drops repeated taps while a page is in flight; with currentPage 3 and lastPage 3,
            // the next check also returns.
            if (current.isLoadingMore) return@launch
            if (current.pagination.currentPage >= current.pagination.lastPage) return@launch

            // Must be set before fetchMoreOrders, whose merge only applies while isLoadingMore is
            // still true.
            _state.value = current.copy(isLoadingMore = true)
            fetchMoreOrders(currentStatus, page = current.pagination.currentPage + 1)
        }
    }

    fun filterByStatus(status: String?) {
        load(status)
    }

    fun toggleShowOldCancelled() {
        viewModelScope.launch {
            val current = _state.value as? UiState.Content ?: return@launch
            val newValue = !current.showOldCancelled
            // Unlike refresh, the list is cleared to Loading while the flipped flag is fetched.
            _state.value = UiState.Loading
            fetchOrders(currentStatus, page = 1, showOldCancelled = newValue)
        }
    }

    fun clearToastMessage() {
        // update keeps this atomic against concurrent state writes; in any state other than
        // Content it is a no-op.
        _state.update { s -> if (s is UiState.Content) s.copy(toastMessage = null) else s }
    }

    private suspend fun fetchOrders(
        status: String?,
        page: Int,
        showOldCancelled: Boolean = false,
        forceRefresh: Boolean = false
    ) {
        // Any failure replaces the whole state with Error, even during a refresh, so the visible
        // list is dropped.
        api.getOrders(
            status = status,
            page = page,
            showOldCancelled = showOldCancelled,
            forceRefresh = forceRefresh
        ).fold(
            onSuccess = { response ->
                if (response.orders.isEmpty()) {
                    // An empty first page yields Empty, discarding pagination, statuses and
                    // hiddenCancelledCount.
                    _state.value = UiState.Empty(status)
                } else {
                    // A fresh Content leaves isLoadingMore, isRefreshing and toastMessage at their
                    // defaults, which is how a refresh clears its indicator.
                    _state.value = UiState.Content(
                        orders = response.orders,
                        pagination = response.pagination,
                        selectedStatus = status,
                        statuses = response.statuses,
                        hiddenCancelledCount = response.hiddenCancelledCount,
                        showOldCancelled = showOldCancelled
                    )
                }
            },
            onFailure = { e ->
                _state.value = UiState.Error(e.message ?: "Erreur lors du chargement")
            }
        )
    }

    private suspend fun fetchMoreOrders(status: String?, page: Int) {
        // The filter is read from this snapshot, taken before the request; the result is merged
        // into the state only if it still awaits this page for the same filter.
        val currentState = _state.value as? UiState.Content ?: return
        // The request reuses this flag so the next page matches the filter of the pages already
        // shown.
        val showOldCancelled = currentState.showOldCancelled
        api.getOrders(status = status, page = page, showOldCancelled = showOldCancelled).fold(
            onSuccess = { response ->
                val latest = _state.value as? UiState.Content
                if (latest != null && latest.isLoadingMore && latest.selectedStatus == status &&
                    latest.showOldCancelled == showOldCancelled
                ) {
                    // Appends rather than replaces: 20 shown plus 20 fetched gives 40, and
                    // pagination takes the response's current and last page.
                    _state.value = latest.copy(
                        orders = latest.orders + response.orders,
                        pagination = response.pagination,
                        isLoadingMore = false
                    )
                }
            },
            onFailure = { e ->
                val latest = _state.value as? UiState.Content
                if (latest != null && latest.isLoadingMore && latest.selectedStatus == status &&
                    latest.showOldCancelled == showOldCancelled
                ) {
                    // A failed extra page keeps the loaded list and reports through toastMessage
                    // instead of switching to Error.
                    _state.value = latest.copy(
                        isLoadingMore = false,
                        toastMessage = e.message ?: "Erreur lors du chargement"
                    )
                }
            }
        )
    }
}
