/*
 * Keeps the vendor escrow list screen's state in one StateFlow of UiState, fed by
 * VendorEscrowApi.getEscrows results. load and filterByStatus reset to Loading and fetch page 1.
 * refresh refetches page 1 with forceRefresh while existing Content stays visible, and loadMore
 * appends the next page onto Content. currentStatus holds the filter last passed to load, which
 * refresh and loadMore reuse. A page-one result replaces the whole state with Empty, Content or
 * Error, while a later page only updates Content.
 */
package com.m404.app.ui.vendor

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.m404.app.MarketplaceApp
import com.m404.shared.api.VendorEscrowApi
import com.m404.shared.cache.CacheManager
import com.m404.shared.model.PaginationDto
import com.m404.shared.model.VendorEscrowDto
import com.m404.shared.model.VendorEscrowListResponse
import com.m404.shared.network.PlatformHttpClient
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

class VendorEscrowListViewModel : ViewModel() {

    private val api = VendorEscrowApi(
        MarketplaceApp.instance.httpClient as PlatformHttpClient,
        MarketplaceApp.instance.apiCacheManager as CacheManager
    )

    private val _state = MutableStateFlow<UiState>(UiState.Loading)
    val state: StateFlow<UiState> = _state

    private var currentStatus: String? = null

    sealed class UiState {
        data object Loading : UiState()
        data class Empty(val selectedStatus: String? = null) : UiState()
        data class Content(
            val escrows: List<VendorEscrowDto>,
            val pagination: PaginationDto,
            val selectedStatus: String? = null,
            val statuses: List<String> = emptyList(),
            val isLoadingMore: Boolean = false,
            val isRefreshing: Boolean = false
        ) : UiState()
        data class Error(val message: String) : UiState()
    }

    fun load(status: String? = null) {
        currentStatus = status
        viewModelScope.launch {
            _state.value = UiState.Loading
            fetchEscrows(status, page = 1, forceRefresh = false)
        }
    }

    fun refresh() {
        val currentState = _state.value
        if (currentState is UiState.Content) {
            // Only Content gets the flag; from Loading, Empty or Error nothing changes until the
            // fetch replaces the state.
            _state.value = currentState.copy(isRefreshing = true)
        }

        viewModelScope.launch {
            fetchEscrows(currentStatus, page = 1, forceRefresh = true)
        }
    }

    fun loadMore() {
        viewModelScope.launch {
            val currentState = _state.value
            if (currentState !is UiState.Content) return@launch
            // Blocks a second request while one is in flight.
            if (currentState.isLoadingMore) return@launch
            // With currentPage 2 and lastPage 3, page 3 is requested; with 3 and 3 nothing
            // happens.
            if (currentState.pagination.currentPage >= currentState.pagination.lastPage) return@launch

            // fetchMoreEscrows captures this flagged state and compares against it by identity
            // once the request returns.
            _state.value = currentState.copy(isLoadingMore = true)
            fetchMoreEscrows(currentStatus, currentState.pagination.currentPage + 1)
        }
    }

    fun filterByStatus(status: String?) {
        load(status)
    }

    private suspend fun fetchEscrows(status: String?, page: Int, forceRefresh: Boolean = false) {
        val result = api.getEscrows(status, page, forceRefresh)

        result.fold(
            onSuccess = { response ->
                if (response.escrows.isEmpty()) {
                    // Empty keeps the status so the chosen filter still shows with no results.
                    _state.value = UiState.Empty(status)
                } else {
                    // A new Content has isLoadingMore and isRefreshing false by default, which
                    // clears both flags.
                    _state.value = UiState.Content(
                        escrows = response.escrows,
                        pagination = response.pagination,
                        selectedStatus = status,
                        statuses = response.statuses
                    )
                }
            },
            onFailure = { e ->
                _state.value = UiState.Error(e.message ?: "Erreur lors du chargement")
            }
        )
    }

    private suspend fun fetchMoreEscrows(status: String?, page: Int) {
        val currentState = _state.value
        if (currentState !is UiState.Content) return

        val result = api.getEscrows(status, page)
        // If load, refresh or anything else replaced the state during the request, the page is
        // dropped so it is not appended to another list or filter.
        if (_state.value !== currentState) return

        result.fold(
            onSuccess = { response ->
                _state.value = currentState.copy(
                    escrows = currentState.escrows + response.escrows,
                    pagination = response.pagination,
                    isLoadingMore = false
                )
            },
            onFailure = {
                _state.value = currentState.copy(isLoadingMore = false)
            }
        )
    }
}
