/*
 * Holds the admin log screen's state as a StateFlow and fetches pages of logs through
 * AdminLogsApi. load, refresh, applyFilters and clearFilters restart from page 1, while loadMore
 * appends the next page; all of them go through fetchData, which reads the filters from the
 * Content state at the moment the request starts. The filter setters only edit Content and fetch
 * nothing until applyFilters runs. A shared generation counter lets a newer first-page fetch
 * discard the results of older requests.
 */
package com.m404.app.ui.admin

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.m404.app.MarketplaceApp
import com.m404.shared.api.AdminLogsApi
import com.m404.shared.model.AdminLogAdminDto
import com.m404.shared.model.AdminLogDto
import com.m404.shared.network.PlatformHttpClient
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update

class AdminLogsViewModel : ViewModel() {

    /**
     * The cast throws when the view model is built if the app's httpClient is not a
     * PlatformHttpClient.
     */
    private val api = AdminLogsApi(MarketplaceApp.instance.httpClient as PlatformHttpClient)

    sealed class UiState {
        data object Loading : UiState()
        data class Content(
            val logs: List<AdminLogDto> = emptyList(),
            val currentPage: Int = 1,
            val lastPage: Int = 1,
            val total: Int = 0,
            val admins: List<AdminLogAdminDto> = emptyList(),
            val actions: List<String> = emptyList(),
            val filterAdminId: String? = null,
            val filterAction: String? = null,
            val filterTargetType: String = "",
            val filterDateFrom: String = "",
            val filterDateTo: String = "",
            val filtersExpanded: Boolean = false,
            val isRefreshing: Boolean = false,
            val isLoadingMore: Boolean = false
        ) : UiState()
        data class Error(val message: String) : UiState()
    }

    private val _state = MutableStateFlow<UiState>(UiState.Loading)
    val state: StateFlow<UiState> = _state

    /**
     * Each first-page fetch increments this, while appends reuse the current value, so a result
     * whose recorded value no longer matches is ignored.
     */
    private var fetchGeneration = 0

    fun load() {
        viewModelScope.launch {
            // With Loading in place, fetchData sees no Content, so this request carries no filters
            // and a failure becomes Error.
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
        // Prevents overlapping page loads and reads past the end; for example, with currentPage 3
        // and lastPage 3, no request is made.
        if (current.isLoadingMore || current.currentPage >= current.lastPage) return
        viewModelScope.launch {
            // The copy is made from the snapshot taken before launch, not from a re-read of the
            // state.
            _state.value = current.copy(isLoadingMore = true)
            fetchData(page = current.currentPage + 1, append = true)
        }
    }

    fun toggleFilters() {
        updateContent { it.copy(filtersExpanded = !it.filtersExpanded) }
    }

    fun setFilterAdminId(value: String?) = updateContent { it.copy(filterAdminId = value) }
    fun setFilterAction(value: String?) = updateContent { it.copy(filterAction = value) }
    fun setFilterTargetType(value: String) = updateContent { it.copy(filterTargetType = value) }
    fun setFilterDateFrom(value: String) = updateContent { it.copy(filterDateFrom = value) }
    fun setFilterDateTo(value: String) = updateContent { it.copy(filterDateTo = value) }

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
                filterAdminId = null,
                filterAction = null,
                filterTargetType = "",
                filterDateFrom = "",
                filterDateTo = "",
                isRefreshing = true
            )
            fetchData(page = 1, append = false)
        }
    }

    private fun updateContent(transform: (UiState.Content) -> UiState.Content) {
        // While the state is Loading or Error, the setters and toggleFilters change nothing.
        _state.update { if (it is UiState.Content) transform(it) else it }
    }

    private suspend fun fetchData(page: Int, append: Boolean) {
        // A result is applied to the state as it is when the request ends, and a page load started
        // before a newer first-page fetch is dropped.
        val generation = if (append) fetchGeneration else ++fetchGeneration
        // The filters are captured here, so edits made while the request runs apply only to the
        // next fetch.
        val current = _state.value as? UiState.Content
        val result = api.getLogs(
            page,
            current?.filterAdminId,
            current?.filterAction,
            current?.filterTargetType?.ifBlank { null },
            current?.filterDateFrom?.ifBlank { null },
            current?.filterDateTo?.ifBlank { null }
        )
        // For example, an append started at generation 2 is dropped if a refresh has since raised
        // the counter to 3.
        if (generation != fetchGeneration) return
        result.fold(
            onSuccess = { data ->
                _state.update { latest ->
                    val base = latest as? UiState.Content ?: current
                    // A first-page result replaces the list; an append adds the new page after the
                    // logs already shown, so 20 shown plus 20 fetched gives 40.
                    val existing = if (append && base != null) base.logs else emptyList()
                    (base ?: UiState.Content()).copy(
                        logs = existing + data.logs,
                        currentPage = data.pagination.currentPage,
                        lastPage = data.pagination.lastPage,
                        total = data.pagination.total,
                        admins = data.admins,
                        actions = data.actions,
                        isRefreshing = false,
                        isLoadingMore = false
                    )
                }
            },
            onFailure = { e ->
                if (current != null) {
                    // When Content existed at request time, the shown logs and filters are kept
                    // and only the progress flags are cleared.
                    _state.update { latest ->
                        (latest as? UiState.Content ?: current).copy(isRefreshing = false, isLoadingMore = false)
                    }
                } else {
                    // Error is reached only from load, or from any fetch started while no Content
                    // existed.
                    _state.value = UiState.Error(e.message ?: "Erreur inconnue")
                }
            }
        )
    }
}
