/*
 * Holds the state of the admin alerts screen as a StateFlow and fills it from AdminAlertsApi. The
 * load, refresh, filter and acknowledge actions all go through fetchData, which requests page 1
 * and replaces the list, while loadMore requests the next page and appends to it. Filter setters
 * only edit the state, so the list changes only once applyFilters or clearFilters fetches again.
 */
package com.m404.app.ui.admin

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.m404.app.network.TorAwareHttpClient
import com.m404.shared.api.AdminAlertsApi
import com.m404.shared.model.AdminAlertCountsDto
import com.m404.shared.model.AdminAlertDto
import com.m404.shared.network.PlatformHttpClient
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * ViewModel pour l'écran des alertes d'administration.
 */
class AdminAlertsViewModel(
    httpClient: TorAwareHttpClient,
) : ViewModel() {

    /**
     * The cast requires the injected client to also be a PlatformHttpClient; otherwise
     * construction throws ClassCastException.
     */
    private val api = AdminAlertsApi(httpClient as PlatformHttpClient)

    sealed class UiState {
        data object Loading : UiState()
        data class Error(val message: String) : UiState()
        data class Content(
            val alerts: List<AdminAlertDto> = emptyList(),
            val currentPage: Int = 1,
            val lastPage: Int = 1,
            val total: Int = 0,
            val counts: AdminAlertCountsDto = AdminAlertCountsDto(),
            val filterSeverity: String? = null,
            val filterAcknowledged: String? = null,
            val filtersExpanded: Boolean = false,
            val isRefreshing: Boolean = false,
            val isLoadingMore: Boolean = false,
        ) : UiState()
    }

    private val _state = MutableStateFlow<UiState>(UiState.Loading)
    val state: StateFlow<UiState> = _state

    /**
     * Each first-page fetch increments this counter, while appends reuse its current value, so
     * only the newest first-page request and the pages loaded on top of it may write results.
     */
    private var fetchGeneration = 0

    fun load() {
        viewModelScope.launch {
            // Because Loading replaces any Content, fetchData then sees no filters and loads page
            // 1 unfiltered.
            _state.value = UiState.Loading
            fetchData(page = 1, append = false)
        }
    }

    fun refresh() {
        viewModelScope.launch {
            val current = _state.value
            if (current is UiState.Content) {
                _state.value = current.copy(isRefreshing = true)
            }
            fetchData(page = 1, append = false)
        }
    }

    fun loadMore() {
        val current = _state.value as? UiState.Content ?: return
        // No request is made while a page is still loading or once the last page is reached, for
        // example when currentPage is 3 and lastPage is 3.
        if (current.isLoadingMore || current.currentPage >= current.lastPage) return
        viewModelScope.launch {
            _state.value = current.copy(isLoadingMore = true)
            fetchData(page = current.currentPage + 1, append = true)
        }
    }

    /**
     * These setters change only the state; no fetch happens until applyFilters runs.
     */
    fun toggleFilters() = updateContent { it.copy(filtersExpanded = !it.filtersExpanded) }

    fun setFilterSeverity(value: String?) = updateContent { it.copy(filterSeverity = value) }

    fun setFilterAcknowledged(value: String?) = updateContent { it.copy(filterAcknowledged = value) }

    fun applyFilters() {
        viewModelScope.launch {
            val current = _state.value as? UiState.Content ?: return@launch
            _state.value = current.copy(isRefreshing = true)
            fetchData(page = 1, append = false)
        }
    }

    fun clearFilters() {
        viewModelScope.launch {
            val current = _state.value as? UiState.Content ?: return@launch
            _state.value = current.copy(
                filterSeverity = null,
                filterAcknowledged = null,
                isRefreshing = true,
            )
            fetchData(page = 1, append = false)
        }
    }

    /**
     * On failure the state is left as it is; on success refresh reloads page 1 so the list and
     * counts show the change.
     */
    fun acknowledge(id: String) {
        viewModelScope.launch {
            val result = api.acknowledge(id)
            if (result.isSuccess) {
                refresh()
            }
        }
    }

    fun acknowledgeAll() {
        viewModelScope.launch {
            val result = api.acknowledgeAll()
            if (result.isSuccess) {
                refresh()
            }
        }
    }

    /**
     * Loading and Error states pass through unchanged, so filter edits made before the first
     * content arrives are lost.
     */
    private fun updateContent(transform: (UiState.Content) -> UiState.Content) {
        _state.update { current ->
            if (current is UiState.Content) transform(current) else current
        }
    }

    private suspend fun fetchData(page: Int, append: Boolean) {
        // The filters are read from this snapshot. The result is applied to the state as it is when
        // the request ends, and a page load started before a newer first-page fetch is dropped.
        val generation = if (append) fetchGeneration else ++fetchGeneration
        val current = _state.value as? UiState.Content
        val severity = current?.filterSeverity
        val acknowledged = current?.filterAcknowledged

        val result = api.getAlerts(
            page = page,
            severity = severity,
            acknowledged = acknowledged,
        )
        // Example: a loadMore running under generation 2 finishes after a refresh has raised the
        // counter to 3, so its page is not applied.
        if (generation != fetchGeneration) return
        val latest = _state.value as? UiState.Content

        result.fold(
            onSuccess = { response ->
                val existingAlerts = if (append && latest != null) latest.alerts else emptyList()
                _state.value = (latest ?: UiState.Content()).copy(
                    alerts = existingAlerts + response.alerts,
                    currentPage = response.pagination.currentPage,
                    lastPage = response.pagination.lastPage,
                    total = response.pagination.total,
                    counts = response.counts,
                    isRefreshing = false,
                    isLoadingMore = false,
                )
            },
            onFailure = { error ->
                if (latest != null) {
                    // Existing content and filters are kept on failure, with only the progress
                    // flags cleared.
                    _state.value = latest.copy(isRefreshing = false, isLoadingMore = false)
                } else {
                    // The Error state is reached only when no content exists, such as a failed
                    // load right after Loading was set.
                    _state.value = UiState.Error(error.message ?: "Erreur inconnue")
                }
            },
        )
    }
}
