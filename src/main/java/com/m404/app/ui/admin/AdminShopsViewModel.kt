/*
 * Drives an admin shop list as one state flow. Each fresh query goes through fetchShops, which
 * asks AdminShopsApi for page 1 and replaces the state with Empty, Content or Error. Refresh,
 * debounced search and the status filter all restart from page 1, while loadMore appends later
 * pages to the current Content. The statusFilter field keeps the last chosen filter, so a search
 * started outside Content still uses it.
 */
package com.m404.app.ui.admin

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import com.m404.app.MarketplaceApp
import com.m404.shared.api.AdminShopsApi
import com.m404.shared.model.AdminShopSummaryDto
import com.m404.shared.model.PaginationDto
import com.m404.shared.network.PlatformHttpClient

import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

class AdminShopsViewModel : ViewModel() {

    /**
     * The `as` cast throws ClassCastException when the view model is built if the app's client is
     * not a PlatformHttpClient.
     */
    private val api = AdminShopsApi(MarketplaceApp.instance.httpClient as PlatformHttpClient)

    sealed class UiState {
        data object Loading : UiState()
        data object Empty : UiState()
        data class Content(
            val shops: List<AdminShopSummaryDto>,
            val pagination: PaginationDto,
            val isRefreshing: Boolean = false,
            val isLoadingMore: Boolean = false,
            val search: String = "",
            val statusFilter: String? = null,
        ) : UiState()
        data class Error(val message: String) : UiState()
    }

    private val _state = MutableStateFlow<UiState>(UiState.Loading)
    val state: StateFlow<UiState> = _state

    private var searchJob: Job? = null
    private var statusFilter: String? = null

    fun load(search: String = "", status: String? = null) {
        // Calling load() with its defaults clears the remembered filter, which is what refresh
        // does when no Content is shown.
        statusFilter = status
        viewModelScope.launch {
            _state.value = UiState.Loading
            fetchShops(page = 1, search = search, status = status)
        }
    }

    fun refresh() {
        val cur = _state.value
        if (cur is UiState.Content) {
            viewModelScope.launch {
                // Copying cur keeps the list on screen while page 1 reloads, and the new Content
                // from fetchShops drops the flag.
                _state.value = cur.copy(isRefreshing = true)
                fetchShops(page = 1, search = cur.search, status = cur.statusFilter)
            }
        } else {
            load()
        }
    }

    fun searchDebounced(query: String) {
        searchJob?.cancel()
        searchJob = viewModelScope.launch {
            // A newer call cancels this job during the delay, so only a query left alone for 300
            // ms fetches.
            delay(300)
            // The status filter is the last one chosen, even from Loading, Empty or Error.
            val status = statusFilter
            _state.value = UiState.Loading
            fetchShops(page = 1, search = query, status = status)
        }
    }

    fun setStatusFilter(status: String?) {
        val cur = _state.value
        // The search text survives only from Content; otherwise it resets to "".
        val search = if (cur is UiState.Content) cur.search else ""
        statusFilter = status
        viewModelScope.launch {
            _state.value = UiState.Loading
            fetchShops(page = 1, search = search, status = status)
        }
    }

    fun loadMore() {
        val cur = _state.value as? UiState.Content ?: return
        // Stops while a page is loading or when the last page is shown, for example currentPage 3
        // and lastPage 3.
        if (cur.isLoadingMore || cur.pagination.currentPage >= cur.pagination.lastPage) return

        viewModelScope.launch {
            val loading = cur.copy(isLoadingMore = true)
            _state.value = loading
            val nextPage = cur.pagination.currentPage + 1
            // Results apply only while the state is still this exact loading copy, so a refresh,
            // search or filter change made meanwhile wins.
            api.getShops(
                page   = nextPage,
                search = cur.search.ifBlank { null },
                status = cur.statusFilter,
            ).onSuccess { response ->
                if (_state.value !== loading) return@onSuccess
                // distinctBy keeps the first copy of any shop id that shows up on both the old and
                // the new page.
                _state.value = cur.copy(
                    shops        = (cur.shops + response.shops).distinctBy { it.id },
                    pagination   = response.pagination,
                    isLoadingMore = false,
                )
            }.onFailure {
                if (_state.value !== loading) return@onFailure
                // A failed page keeps the shown list and only clears the flag, so loadMore can be
                // tried again.
                _state.value = cur.copy(isLoadingMore = false)
            }
        }
    }

    private suspend fun fetchShops(page: Int, search: String, status: String?) {
        // A blank query is sent as no search, while Content keeps the text as typed for refresh
        // and loadMore.
        api.getShops(
            page   = page,
            search = search.ifBlank { null },
            status = status,
        ).onSuccess { response ->
            if (response.shops.isEmpty() && page == 1) {
                // Only an empty first page counts as Empty, and a new Content starts with both
                // loading flags false.
                _state.value = UiState.Empty
            } else {
                _state.value = UiState.Content(
                    shops      = response.shops,
                    pagination = response.pagination,
                    search     = search,
                    statusFilter = status,
                )
            }
        }.onFailure { e ->
            _state.value = UiState.Error(e.message ?: "Unknown error")
        }
    }
}
