/*
 * Drives an admin list of support tickets through one StateFlow that moves from Loading to Content
 * or Error. Each public action first updates that state and then calls fetchData, which reads the
 * status filter and search text back from it, so the update must come before the fetch. A
 * successful response rebuilds Content from the server's pagination and appends pages only when
 * loading more.
 */
package com.m404.app.ui.admin

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.m404.app.MarketplaceApp
import com.m404.shared.api.AdminSupportApi
import com.m404.shared.model.AdminTicketCountsDto
import com.m404.shared.model.AdminTicketSummaryDto
import com.m404.shared.network.PlatformHttpClient
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

class AdminSupportListViewModel : ViewModel() {

    sealed class UiState {
        data object Loading : UiState()
        data class Error(val message: String) : UiState()
        /**
         * isRefreshing and isLoadingMore default to false, so the fresh Content built after each
         * successful fetch clears both flags.
         */
        data class Content(
            val tickets: List<AdminTicketSummaryDto>,
            val counts: AdminTicketCountsDto,
            val statuses: List<String> = emptyList(),
            val selectedStatus: String? = null,
            val search: String = "",
            val currentPage: Int = 1,
            val lastPage: Int = 1,
            val isRefreshing: Boolean = false,
            val isLoadingMore: Boolean = false,
        ) : UiState()
    }

    /**
     * Holds the pending debounced search so the next keystroke can cancel it.
     */
    private var searchJob: Job? = null

    private val api = AdminSupportApi(MarketplaceApp.instance.httpClient as PlatformHttpClient)
    private val _state = MutableStateFlow<UiState>(UiState.Loading)
    val state: StateFlow<UiState> = _state

    fun load() {
        viewModelScope.launch {
            _state.value = UiState.Loading
            // With the state at Loading, fetchData finds no Content and requests without any
            // status or search filter.
            fetchData(page = 1, append = false)
        }
    }

    fun refresh() {
        viewModelScope.launch {
            // Keeps the shown list during a refresh; from Error it falls back to Loading, so a
            // failed refresh shows the error screen again.
            _state.value = (_state.value as? UiState.Content)?.copy(isRefreshing = true, currentPage = 1)
                ?: UiState.Loading
            fetchData(page = 1, append = false)
        }
    }

    fun selectStatus(status: String?) {
        // Filtering needs a loaded list; from Loading or Error the call is ignored.
        val current = _state.value as? UiState.Content ?: return
        _state.value = current.copy(selectedStatus = status, isRefreshing = true)
        viewModelScope.launch {
            fetchData(page = 1, append = false)
        }
    }

    fun setSearch(query: String) {
        val current = _state.value as? UiState.Content ?: return
        // Stored before the delayed fetch because fetchData takes the query from state, not from
        // this parameter.
        _state.value = current.copy(search = query)
        searchJob?.cancel()
        // Debounce typing so only the last query hits the API
        searchJob = viewModelScope.launch {
            delay(300)
            fetchData(page = 1, append = false)
        }
    }

    fun loadMore() {
        val current = _state.value as? UiState.Content ?: return
        // Stops when no page is left or one is already loading; with currentPage 2 and lastPage 2
        // nothing happens.
        if (current.currentPage >= current.lastPage || current.isLoadingMore) return
        _state.value = current.copy(isLoadingMore = true)
        viewModelScope.launch {
            fetchData(page = current.currentPage + 1, append = true)
        }
    }

    private suspend fun fetchData(page: Int = 1, append: Boolean = false) {
        val current = _state.value as? UiState.Content
        val status = current?.selectedStatus
        val search = current?.search
        api.getTickets(
            status = status,
            search = search?.takeIf { it.isNotBlank() },
            page = page,
        ).onSuccess { response ->
            val allTickets = if (append && current != null) {
                // The new page goes after the tickets already shown.
                current.tickets + response.tickets
            } else {
                response.tickets
            }
            _state.value = UiState.Content(
                tickets = allTickets,
                counts = response.counts,
                statuses = response.statuses,
                selectedStatus = status,
                search = current?.search ?: "",
                currentPage = response.pagination.currentPage,
                lastPage = response.pagination.lastPage,
            )
        }.onFailure { e ->
            if (_state.value is UiState.Loading) {
                // Only an initial load becomes an error screen. A failure while content is shown
                // leaves the list as it was and only clears the busy flags.
                _state.value = UiState.Error(e.message ?: "Erreur inconnue")
            } else {
                (_state.value as? UiState.Content)?.let {
                    _state.value = it.copy(isRefreshing = false, isLoadingMore = false)
                }
            }
        }
    }
}
