/*
 * Holds the screen state for a vendor's paged promo code list and the stats panels that can be
 * opened per promo, all exposed as StateFlows. Nothing is fetched until load or filterByActive
 * runs, since the state starts as Loading. Every list request goes through fetchPromoCodes, which
 * replaces the whole list, or fetchMorePromoCodes, which appends a page. Both share _state with
 * deletePromoCode, which edits the list locally. Three id-keyed collections track which stats
 * panels are open, fetched or still loading.
 */
package com.m404.app.ui.vendor

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.m404.app.MarketplaceApp
import com.m404.shared.api.VendorPromoApi
import com.m404.shared.model.PaginationDto
import com.m404.shared.model.VendorPromoDto
import com.m404.shared.model.VendorPromoStatsDto
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class VendorPromoListViewModel : ViewModel() {
    /**
     * Built once per view model from the app singleton's shared HTTP client and cache manager.
     */
    private val api = VendorPromoApi(
        MarketplaceApp.instance.httpClient,
        MarketplaceApp.instance.apiCacheManager
    )

    /**
     * Content keeps its list visible while the isRefreshing and isLoadingMore flags are set.
     * Content and Empty both carry the filter, so the UI can show it even when there are no
     * results.
     */
    sealed class UiState {
        data object Loading : UiState()
        data class Content(
            val promoCodes: List<VendorPromoDto>,
            val pagination: PaginationDto,
            val selectedFilter: String? = null,
            val isRefreshing: Boolean = false,
            val isLoadingMore: Boolean = false,
            val deleteError: String? = null
        ) : UiState()
        data class Empty(val selectedFilter: String? = null) : UiState()
        data class Error(val message: String) : UiState()
    }

    private val _state = MutableStateFlow<UiState>(UiState.Loading)
    val state: StateFlow<UiState> = _state

    /**
     * An absent key means the stats were never requested. A key mapped to null means the request
     * failed.
     */
    private val _promoStats = MutableStateFlow<Map<String, VendorPromoStatsDto?>>(emptyMap())
    val promoStats: StateFlow<Map<String, VendorPromoStatsDto?>> = _promoStats

    private val _expandedPromos = MutableStateFlow<Set<String>>(emptySet())
    val expandedPromos: StateFlow<Set<String>> = _expandedPromos

    private val _loadingStats = MutableStateFlow<Set<String>>(emptySet())
    val loadingStats: StateFlow<Set<String>> = _loadingStats

    /**
     * Reused by load, refresh, loadMore and delete; only filterByActive changes it.
     */
    private var currentFilter: String? = null

    fun load() {
        viewModelScope.launch {
            _state.value = UiState.Loading
            fetchPromoCodes(currentFilter, page = 1)
        }
    }

    /**
     * The flag is set before the coroutine starts, so the list stays on screen. fetchPromoCodes
     * then builds a fresh Content with default fields, which clears isRefreshing and deleteError
     * and drops any pages after the first.
     */
    fun refresh() {
        val current = _state.value
        if (current is UiState.Content) {
            _state.value = current.copy(isRefreshing = true)
        }
        viewModelScope.launch {
            fetchPromoCodes(currentFilter, page = 1, forceRefresh = true)
        }
    }

    fun loadMore() {
        viewModelScope.launch {
            val current = _state.value
            // Skips the call when the state is not Content or a page is already loading. It also
            // stops on the last page; for example, with currentPage 3 and lastPage 3 nothing is
            // requested.
            if (current !is UiState.Content || current.isLoadingMore) return@launch
            if (current.pagination.currentPage >= current.pagination.lastPage) return@launch

            _state.value = current.copy(isLoadingMore = true)
            fetchMorePromoCodes(currentFilter, page = current.pagination.currentPage + 1)
        }
    }

    fun filterByActive(filter: String?) {
        currentFilter = filter
        viewModelScope.launch {
            _state.value = UiState.Loading
            fetchPromoCodes(filter, page = 1)
        }
    }

    /**
     * The item is removed locally only after the server reports success. The list is not refetched
     * and pagination is left unchanged.
     */
    fun deletePromoCode(promoId: String) {
        viewModelScope.launch {
            api.deletePromoCode(promoId)
                .onSuccess { response ->
                    if (response.success) {
                        // The state is read again here because it may have changed while the
                        // request was suspended.
                        val current = _state.value
                        if (current is UiState.Content) {
                            val updatedList = current.promoCodes.filter { it.id != promoId }
                            // Deleting the last shown item switches to Empty, even if pagination
                            // still lists later pages.
                            _state.value = if (updatedList.isEmpty()) {
                                UiState.Empty(currentFilter)
                            } else {
                                current.copy(promoCodes = updatedList, deleteError = null)
                            }
                            // Clean up stats for deleted promo
                            _expandedPromos.update { it - promoId }
                            _promoStats.update { it - promoId }
                            _loadingStats.update { it - promoId }
                        }
                    } else {
                        val current = _state.value
                        if (current is UiState.Content) {
                            // Uses the response's error field and falls back to its message when
                            // that is null.
                            _state.value = current.copy(deleteError = response.error ?: response.message)
                        }
                    }
                }
                .onFailure { e ->
                    val current = _state.value
                    if (current is UiState.Content) {
                        _state.value = current.copy(deleteError = e.message)
                    }
                }
        }
    }

    fun toggleStats(promoId: String) {
        if (promoId in _expandedPromos.value) {
            _expandedPromos.update { it - promoId }
        } else {
            _expandedPromos.update { it + promoId }
            // Fetch stats if not already loaded
            if (promoId !in _promoStats.value) {
                viewModelScope.launch {
                    _loadingStats.update { it + promoId }
                    api.getPromoCode(promoId, true)
                        .onSuccess { response ->
                            _promoStats.update { it + (promoId to response.stats) }
                        }
                        .onFailure { _ ->
                            // Store null to indicate load failure
                            _promoStats.update { it + (promoId to null) }
                        }
                    // Runs after whichever callback fired, so the loading marker is removed on
                    // both success and failure.
                    _loadingStats.update { it - promoId }
                }
            }
        }
    }

    private suspend fun fetchPromoCodes(active: String?, page: Int, forceRefresh: Boolean = false) {
        api.getPromoCodes(active, page, forceRefresh)
            .onSuccess { response ->
                if (response.promoCodes.isEmpty()) {
                    // The filter is carried into Empty as well as Content, so the selected filter
                    // survives an empty result.
                    _state.value = UiState.Empty(active)
                } else {
                    _state.value = UiState.Content(
                        promoCodes = response.promoCodes,
                        pagination = response.pagination,
                        selectedFilter = active
                    )
                }
            }
            .onFailure { e ->
                _state.value = UiState.Error(e.message ?: "Erreur lors du chargement")
            }
    }

    private suspend fun fetchMorePromoCodes(active: String?, page: Int) {
        // The new page is appended to the list held when the request completes, if that list is
        // still the one the page follows. A failure only clears the loading flag and keeps the
        // existing items.
        val current = _state.value
        // The early return means a page is only requested while a list is shown.
        if (current !is UiState.Content) return

        api.getPromoCodes(active, page)
            .onSuccess { response ->
                val latest = _state.value
                // Drops a stale page. For example, loadMore asks for page 3 when currentPage is 2.
                // If a refresh meanwhile resets the state to page 1 with isLoadingMore false, the
                // page is discarded instead of being appended to the wrong list.
                if (latest !is UiState.Content || !latest.isLoadingMore ||
                    latest.selectedFilter != active || latest.pagination.currentPage != page - 1
                ) return@onSuccess
                _state.value = latest.copy(
                    promoCodes = latest.promoCodes + response.promoCodes,
                    pagination = response.pagination,
                    isLoadingMore = false
                )
            }
            .onFailure { _ ->
                val latest = _state.value
                if (latest is UiState.Content) {
                    // Only clears the flag and keeps the existing items; no error is surfaced in
                    // the state.
                    _state.value = latest.copy(isLoadingMore = false)
                }
            }
    }
}
