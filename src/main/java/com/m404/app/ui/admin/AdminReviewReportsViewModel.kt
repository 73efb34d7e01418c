/*
 * Drives an admin screen that lists review reports, exposing one UiState flow plus a one-shot
 * message flow. Every full reload (initial load, refresh, search, filter change, and the reload
 * after each moderation action) goes through fetchReports, which replaces the whole state with
 * Empty, Content or Error. loadMore instead appends the next page to the current Content. The
 * status filter is kept both in a field and inside Content, because a debounced search may start
 * while no Content exists.
 */
package com.m404.app.ui.admin

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import com.m404.app.MarketplaceApp
import com.m404.shared.api.AdminReviewsApi
import com.m404.shared.model.AdminReviewReportCountsDto
import com.m404.shared.model.AdminReviewReportDto
import com.m404.shared.model.PaginationDto

import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

class AdminReviewReportsViewModel : ViewModel() {

    /**
     * Only Content carries the active search and filter, so the other states lose them.
     */
    sealed class UiState {
        data object Loading : UiState()
        data object Empty : UiState()
        data class Error(val message: String) : UiState()
        data class Content(
            val reports: List<AdminReviewReportDto>,
            val pagination: PaginationDto,
            val counts: AdminReviewReportCountsDto = AdminReviewReportCountsDto(),
            val isRefreshing: Boolean = false,
            val isLoadingMore: Boolean = false,
            val isActioning: Boolean = false,
            val search: String = "",
            val statusFilter: String? = null
        ) : UiState()
    }

    private val api = AdminReviewsApi(MarketplaceApp.instance.httpClient)
    private val _state = MutableStateFlow<UiState>(UiState.Loading)
    val state: StateFlow<UiState> = _state
    /**
     * Has no replay or buffer, so a message emitted while nothing collects is dropped.
     */
    private val _events = MutableSharedFlow<String>()
    val events: SharedFlow<String> = _events
    private var searchJob: Job? = null
    /**
     * Set before any fetch starts, so a debounced search that fires while the state is Loading
     * still applies the chosen filter.
     */
    private var statusFilter: String? = null

    /**
     * Calling it with no arguments clears the stored filter, which is what refresh does when no
     * Content is shown.
     */
    fun load(search: String = "", status: String? = null) {
        statusFilter = status
        viewModelScope.launch {
            _state.value = UiState.Loading
            fetchReports(page = 1, search = search, status = status)
        }
    }

    fun refresh() {
        val current = _state.value
        if (current is UiState.Content) {
            viewModelScope.launch {
                // Keeps the current list visible while it reloads; fetchReports then replaces it
                // with page 1 only.
                _state.value = current.copy(isRefreshing = true)
                fetchReports(page = 1, search = current.search, status = current.statusFilter)
            }
        } else load()
    }

    fun searchDebounced(query: String) {
        // Each keystroke cancels the pending search, so only the last query within 300 ms reaches
        // the API.
        searchJob?.cancel()
        searchJob = viewModelScope.launch {
            // Wait for typing to pause before querying; a newer call cancels this one.
            delay(300L)
            val status = statusFilter
            _state.value = UiState.Loading
            fetchReports(page = 1, search = query, status = status)
        }
    }

    fun setStatusFilter(status: String?) {
        // Falls back to an empty search when the state is Loading, Empty or Error.
        val search = (_state.value as? UiState.Content)?.search ?: ""
        statusFilter = status
        viewModelScope.launch {
            _state.value = UiState.Loading
            fetchReports(page = 1, search = search, status = status)
        }
    }

    fun loadMore() {
        val current = _state.value as? UiState.Content ?: return
        if (current.isLoadingMore) return
        // For example, on page 3 of 3 nothing more is fetched.
        if (current.pagination.currentPage >= current.pagination.lastPage) return
        viewModelScope.launch {
            // Its identity is checked after the call returns, so a page that arrives after another
            // reload or action has replaced the state is discarded.
            val loading = current.copy(isLoadingMore = true)
            _state.value = loading
            api.getReports(current.pagination.currentPage + 1, current.search.ifBlank { null }, current.statusFilter)
                .onSuccess { r ->
                    if (_state.value === loading) _state.value = current.copy(reports = (current.reports + r.reports).distinctBy { it.id }, pagination = r.pagination, counts = r.counts, isLoadingMore = false)
                }.onFailure { if (_state.value === loading) _state.value = current.copy(isLoadingMore = false) }
        }
    }

    fun hideReview(reviewId: String, reason: String) {
        val current = _state.value as? UiState.Content ?: return
        viewModelScope.launch {
            // On success, the reload resets the list to page 1 and drops any extra pages loaded
            // earlier.
            _state.value = current.copy(isActioning = true)
            api.hideReview(reviewId, reason)
                .onSuccess { r -> _events.emit(r.message); fetchReports(1, current.search, current.statusFilter) }
                .onFailure { e -> _state.value = current.copy(isActioning = false); _events.emit(e.message ?: "Error") }
        }
    }

    fun unhideReview(reviewId: String) {
        val current = _state.value as? UiState.Content ?: return
        viewModelScope.launch {
            _state.value = current.copy(isActioning = true)
            api.unhideReview(reviewId)
                .onSuccess { r -> _events.emit(r.message); fetchReports(1, current.search, current.statusFilter) }
                .onFailure { e -> _state.value = current.copy(isActioning = false); _events.emit(e.message ?: "Error") }
        }
    }

    fun resolveReport(reportId: String, status: String) {
        val current = _state.value as? UiState.Content ?: return
        viewModelScope.launch {
            _state.value = current.copy(isActioning = true)
            api.resolveReport(reportId, status)
                .onSuccess { r -> _events.emit(r.message); fetchReports(1, current.search, current.statusFilter) }
                .onFailure { e -> _state.value = current.copy(isActioning = false); _events.emit(e.message ?: "Error") }
        }
    }

    /**
     * A blank search is sent as null. An empty first page becomes Empty, while an empty later page
     * still yields Content. Any failure replaces the list with Error.
     */
    private suspend fun fetchReports(page: Int, search: String, status: String?) {
        api.getReports(page, search.ifBlank { null }, status)
            .onSuccess { r ->
                _state.value = if (r.reports.isEmpty() && page == 1) UiState.Empty
                else UiState.Content(r.reports, r.pagination, r.counts, search = search, statusFilter = status)
            }
            .onFailure { e -> _state.value = UiState.Error(e.message ?: "Unknown error") }
    }
}
