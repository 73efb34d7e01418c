/*
 * Drives an admin dispute list: it fetches pages through AdminDisputesApi and publishes Loading,
 * Content, Empty or Error through a StateFlow. load, refresh, setStatusFilter and searchDebounced
 * each cancel the running fetchJob and restart from page 1, so only the newest first-page request
 * writes state. loadMore appends later pages onto the current Content. The search text and filter
 * live inside Content, while activeStatus holds the last requested filter even before any Content
 * exists.
 */
package com.m404.app.ui.admin

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.m404.app.MarketplaceApp
import com.m404.shared.api.AdminDisputesApi
import com.m404.shared.model.AdminDisputeCountsDto
import com.m404.shared.model.AdminDisputeSummaryDto
import com.m404.shared.model.PaginationDto
import com.m404.shared.network.PlatformHttpClient
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

class AdminDisputesViewModel : ViewModel() {

    /**
     * The cast throws at construction if the app's client is not a PlatformHttpClient.
     */
    private val api = AdminDisputesApi(MarketplaceApp.instance.httpClient as PlatformHttpClient)

    sealed class UiState {
        data object Loading : UiState()
        data class Content(
            val disputes: List<AdminDisputeSummaryDto>,
            val pagination: PaginationDto,
            val counts: AdminDisputeCountsDto = AdminDisputeCountsDto(),
            val isRefreshing: Boolean = false,
            val isLoadingMore: Boolean = false,
            val search: String = "",
            val statusFilter: String? = null,
        ) : UiState()
        data class Error(val message: String) : UiState()
        data object Empty : UiState()
    }

    private val _state = MutableStateFlow<UiState>(UiState.Loading)
    val state: StateFlow<UiState> = _state

    private var searchJob: Job? = null
    private var fetchJob: Job? = null
    /**
     * Read by searchDebounced, so a search keeps the filter chosen by load or setStatusFilter even
     * while that fetch has not yet produced Content.
     */
    private var activeStatus: String? = null

    fun load(search: String = "", status: String? = null) {
        activeStatus = status
        fetchJob?.cancel()
        fetchJob = viewModelScope.launch {
            _state.value = UiState.Loading
            fetchDisputes(page = 1, search = search, status = status)
        }
    }

    fun refresh() {
        val current = _state.value
        if (current is UiState.Content) {
            fetchJob?.cancel()
            fetchJob = viewModelScope.launch {
                // Keeps the current list on screen during the refresh; the new Content built by
                // fetchDisputes has isRefreshing back at its default false.
                _state.value = current.copy(isRefreshing = true)
                fetchDisputes(page = 1, search = current.search, status = current.statusFilter)
            }
        } else {
            // Any state other than Content restarts with an empty search and no filter, and
            // activeStatus becomes null too.
            load()
        }
    }

    /** Debounce search by 300ms then fetch. */
    fun searchDebounced(query: String) {
        searchJob?.cancel()
        searchJob = viewModelScope.launch {
            delay(300)
            // The filter is the last one requested, even while its fetch is still loading.
            val statusFilter = activeStatus
            _state.value = UiState.Loading
            fetchJob?.cancel()
            // Recording this coroutine as fetchJob lets a later load, refresh or filter change
            // cancel the search fetch as well.
            fetchJob = searchJob
            fetchDisputes(page = 1, search = query, status = statusFilter)
        }
    }

    /** Filter by status. */
    fun setStatusFilter(status: String?) {
        val current = _state.value
        // Changing the filter keeps the current search text; from Loading, Empty or Error the
        // search falls back to empty.
        val search = (current as? UiState.Content)?.search ?: ""
        activeStatus = status
        fetchJob?.cancel()
        fetchJob = viewModelScope.launch {
            _state.value = UiState.Loading
            fetchDisputes(page = 1, search = search, status = status)
        }
    }

    fun loadMore() {
        val current = _state.value as? UiState.Content ?: return
        if (current.isLoadingMore) return
        // For example, page 3 of 3 stops here, while page 2 of 3 goes on to request page 3.
        if (current.pagination.currentPage >= current.pagination.lastPage) return
        // This coroutine is not stored in fetchJob, so a new load does not cancel it; the checks
        // below keep it from overwriting newer state.
        viewModelScope.launch {
            val loading = current.copy(isLoadingMore = true)
            _state.value = loading
            val nextPage = current.pagination.currentPage + 1
            // A result applies only if the state is still this exact loading object, compared by
            // reference. A refresh, filter or search that replaced it meanwhile wins. Merged items
            // are deduplicated by id, so a dispute that shifted across a page boundary is listed
            // once.
            api.getDisputes(
                page = nextPage,
                search = current.search.takeIf { it.isNotBlank() },
                status = current.statusFilter,
            ).fold(
                onSuccess = { response ->
                    if (_state.value !== loading) return@launch
                    _state.value = current.copy(
                        disputes = (current.disputes + response.disputes).distinctBy { it.id },
                        pagination = response.pagination,
                        counts = response.counts,
                        isLoadingMore = false,
                    )
                },
                onFailure = {
                    if (_state.value !== loading) return@launch
                    _state.value = current.copy(isLoadingMore = false)
                },
            )
        }
    }

    /**
     * A blank search is sent as null. An empty page 1 yields Empty, and any other success builds
     * fresh Content with both flags false. A failure shows the error message, or the fallback text
     * when the message is null.
     */
    private suspend fun fetchDisputes(page: Int, search: String, status: String?) {
        api.getDisputes(
            page = page,
            search = search.takeIf { it.isNotBlank() },
            status = status,
        ).fold(
            onSuccess = { response ->
                if (response.disputes.isEmpty() && page == 1) {
                    _state.value = UiState.Empty
                } else {
                    _state.value = UiState.Content(
                        disputes = response.disputes,
                        pagination = response.pagination,
                        counts = response.counts,
                        search = search,
                        statusFilter = status,
                    )
                }
            },
            onFailure = { error ->
                _state.value = UiState.Error(error.message ?: "Erreur inconnue")
            },
        )
    }
}
