/*
 * Holds the admin order list screen's state and loads pages of order summaries from the admin
 * orders API into a single observable state flow. Every action (initial load, refresh, debounced
 * search and filter changes) goes through fetchOrders, which replaces the state with Loading's
 * successor: Content, Empty or Error. Content carries the search and filters that produced it, so
 * later refreshes and page loads reuse them. loadMore instead appends the next page to the
 * existing Content.
 */
package com.m404.app.ui.admin

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.m404.app.MarketplaceApp
import com.m404.shared.api.AdminOrdersApi
import com.m404.shared.model.AdminOrderSummaryDto
import com.m404.shared.model.PaginationDto
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

class AdminOrdersViewModel : ViewModel() {

    private val api = AdminOrdersApi(MarketplaceApp.instance.httpClient)

    sealed class UiState {
        data object Loading : UiState()
        data class Content(
            val orders: List<AdminOrderSummaryDto>,
            val pagination: PaginationDto,
            val statusCounts: Map<String, Int> = emptyMap(),
            val isRefreshing: Boolean = false,
            val isLoadingMore: Boolean = false,
            val search: String = "",
            val statusFilter: String? = null,
            val currencyFilter: String? = null,
        ) : UiState()
        data class Error(val message: String) : UiState()
        data object Empty : UiState()
    }

    private val _state = MutableStateFlow<UiState>(UiState.Loading)
    val state: StateFlow<UiState> = _state
    private var searchJob: Job? = null
    /**
     * Last chosen filters, kept outside Content so searchDebounced can reuse them even while the
     * state is Loading, Empty or Error.
     */
    private var statusFilter: String? = null
    private var currencyFilter: String? = null

    fun load(search: String = "", status: String? = null, currency: String? = null) {
        statusFilter = status
        currencyFilter = currency
        viewModelScope.launch {
            _state.value = UiState.Loading
            fetchOrders(page = 1, search = search, status = status, currency = currency)
        }
    }

    /**
     * Keeps the current list on screen with isRefreshing set and refetches page 1 with its stored
     * search and filters; from any other state it calls load() with defaults, which also clears
     * both stored filters.
     */
    fun refresh() {
        val current = _state.value
        if (current is UiState.Content) {
            viewModelScope.launch {
                _state.value = current.copy(isRefreshing = true)
                fetchOrders(page = 1, search = current.search, status = current.statusFilter, currency = current.currencyFilter)
            }
        } else {
            load()
        }
    }

    /**
     * Each call cancels the previous pending search, so only a query left unchanged for 300 ms is
     * fetched. Typing "ab" quickly launches one request for "ab" only.
     */
    fun searchDebounced(query: String) {
        searchJob?.cancel()
        searchJob = viewModelScope.launch {
            delay(300)
            _state.value = UiState.Loading
            fetchOrders(page = 1, search = query, status = statusFilter, currency = currencyFilter)
        }
    }

    /**
     * The search text comes from the current Content; if the state is not Content, the search
     * falls back to empty.
     */
    fun setStatusFilter(status: String?) {
        val current = _state.value as? UiState.Content
        statusFilter = status
        viewModelScope.launch {
            _state.value = UiState.Loading
            fetchOrders(page = 1, search = current?.search ?: "", status = status, currency = current?.currencyFilter)
        }
    }

    fun setCurrencyFilter(currency: String?) {
        val current = _state.value as? UiState.Content
        currencyFilter = currency
        viewModelScope.launch {
            _state.value = UiState.Loading
            fetchOrders(page = 1, search = current?.search ?: "", status = current?.statusFilter, currency = currency)
        }
    }

    /**
     * Does nothing when there is no Content, a page load is already running, or the last page is
     * already shown.
     */
    fun loadMore() {
        val current = _state.value as? UiState.Content ?: return
        if (current.isLoadingMore) return
        if (current.pagination.currentPage >= current.pagination.lastPage) return
        viewModelScope.launch {
            val loading = current.copy(isLoadingMore = true)
            _state.value = loading
            api.getOrders(
                page = current.pagination.currentPage + 1,
                search = current.search.takeIf { it.isNotBlank() },
                status = current.statusFilter,
                currency = current.currencyFilter,
            ).onSuccess { response ->
                if (_state.value !== loading) return@onSuccess
                _state.value = current.copy(
                    orders = (current.orders + response.orders).distinctBy { it.id },
                    pagination = response.pagination,
                    statusCounts = response.statusCounts,
                    isLoadingMore = false,
                )
            }.onFailure {
                if (_state.value !== loading) return@onFailure
                _state.value = current.copy(isLoadingMore = false)
            }
        }
    }

    /**
     * Sends a blank search as null. An empty result on page 1 becomes Empty, and a failure becomes
     * Error with the exception message or a fixed fallback text.
     */
    private suspend fun fetchOrders(page: Int, search: String, status: String?, currency: String?) {
        api.getOrders(
            page = page,
            search = search.takeIf { it.isNotBlank() },
            status = status,
            currency = currency,
        ).onSuccess { response ->
            if (response.orders.isEmpty() && page == 1) {
                _state.value = UiState.Empty
            } else {
                _state.value = UiState.Content(
                    orders = response.orders,
                    pagination = response.pagination,
                    statusCounts = response.statusCounts,
                    search = search,
                    statusFilter = status,
                    currencyFilter = currency,
                )
            }
        }.onFailure { e ->
            _state.value = UiState.Error(e.message ?: "Erreur inconnue")
        }
    }
}
