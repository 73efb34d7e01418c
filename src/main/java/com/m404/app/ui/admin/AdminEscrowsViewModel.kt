/*
 * Drives an admin escrow list: it requests pages from AdminEscrowsApi and publishes the outcome as
 * a UiState on a StateFlow. Loading, refreshing, debounced search and status filtering all restart
 * at page 1 through fetchEscrows. fetchEscrows records the search and status it receives so later
 * calls can reuse them even after Empty or Error. loadMore appends the next page to an existing
 * Content and writes only if nothing replaced the state meanwhile.
 */
package com.m404.app.ui.admin

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import com.m404.app.MarketplaceApp
import com.m404.shared.api.AdminEscrowsApi
import com.m404.shared.model.AdminEscrowCountsDto
import com.m404.shared.model.AdminEscrowSummaryDto
import com.m404.shared.model.PaginationDto
import com.m404.shared.network.PlatformHttpClient

import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

class AdminEscrowsViewModel : ViewModel() {

    /**
     * The cast throws ClassCastException at construction if the app's client is not a
     * PlatformHttpClient.
     */
    private val api   = AdminEscrowsApi(MarketplaceApp.instance.httpClient as PlatformHttpClient)
    private val _state = MutableStateFlow<UiState>(UiState.Loading)
    val state: StateFlow<UiState> = _state
    /**
     * Only the pending debounced search is tracked, so the next keystroke can cancel it; other
     * launches run to completion.
     */
    private var searchJob: Job? = null

    /** The search and status of the latest request, kept where Empty and Error hold none. */
    private var search = ""
    private var statusFilter: String? = null

    fun load(search: String = "", status: String? = null) {
        viewModelScope.launch {
            _state.value = UiState.Loading
            fetchEscrows(page = 1, search = search, status = status)
        }
    }

    fun refresh() {
        // Outside Content the latest request's search and filter are reloaded.
        val s = _state.value
        // In Content the current rows stay visible with isRefreshing set, instead of going through
        // Loading.
        if (s is UiState.Content) {
            viewModelScope.launch {
                _state.value = s.copy(isRefreshing = true)
                fetchEscrows(1, s.search, s.statusFilter)
            }
        } else load(search, statusFilter)
    }

    /**
     * Each call cancels the previous pending one, so a request goes out only after 300 ms without
     * a new query; typing "a" then "ab" quickly sends one request, for "ab".
     */
    fun searchDebounced(query: String) {
        searchJob?.cancel()
        searchJob = viewModelScope.launch {
            delay(300)
            // Read after the delay, so a status change made during the wait is applied.
            val currentFilter = statusFilter
            _state.value = UiState.Loading
            fetchEscrows(1, query, currentFilter)
        }
    }

    fun setStatusFilter(status: String?) {
        viewModelScope.launch {
            _state.value = UiState.Loading
            fetchEscrows(1, search, status)
        }
    }

    fun loadMore() {
        val s = _state.value as? UiState.Content ?: return
        // With currentPage 3 and lastPage 3 nothing is requested; a page already loading also
        // blocks a second one.
        if (s.isLoadingMore || s.pagination.currentPage >= s.pagination.lastPage) return
        viewModelScope.launch {
            // This exact instance is compared by identity (===) in both callbacks to detect a
            // newer state.
            val loading = s.copy(isLoadingMore = true)
            _state.value = loading
            api.getEscrows(s.pagination.currentPage + 1, s.search.ifBlank { null }, s.statusFilter).fold(
                onSuccess = { resp ->
                    // A search, filter or refresh started meanwhile has replaced the state: its result stays.
                    if (_state.value === loading) _state.value = s.copy(
                        isLoadingMore = false,
                        escrows    = s.escrows + resp.escrows,
                        pagination = resp.pagination,
                        counts     = resp.counts,
                    )
                },
                onFailure = { if (_state.value === loading) _state.value = s.copy(isLoadingMore = false) }
            )
        }
    }

    /**
     * The fields are set before the request, so a failed or empty result still leaves them for
     * refresh and filter changes.
     */
    private suspend fun fetchEscrows(page: Int, search: String, status: String?) {
        this.search = search
        statusFilter = status
        api.getEscrows(page, search.ifBlank { null }, status).fold(
            onSuccess = { resp ->
                if (resp.escrows.isEmpty() && page == 1) _state.value = UiState.Empty
                else _state.value = UiState.Content(
                    escrows         = resp.escrows,
                    pagination      = resp.pagination,
                    counts          = resp.counts,
                    isRefreshing    = false,
                    isLoadingMore   = false,
                    search          = search,
                    statusFilter    = status,
                )
            },
            onFailure = { _state.value = UiState.Error(it.message ?: "Erreur inconnue") }
        )
    }

    sealed class UiState {
        data object Loading : UiState()
        data object Empty   : UiState()
        data class Error(val message: String) : UiState()
        /**
         * Search and statusFilter are kept here so refresh and loadMore reuse them; filter changes
         * read the view model's copies, which Empty and Error keep too.
         */
        data class Content(
            val escrows       : List<AdminEscrowSummaryDto>,
            val pagination    : PaginationDto,
            val counts        : AdminEscrowCountsDto = AdminEscrowCountsDto(),
            val isRefreshing  : Boolean = false,
            val isLoadingMore : Boolean = false,
            val search        : String  = "",
            val statusFilter  : String? = null,
        ) : UiState()
    }
}
