/*
 * Drives a vendor dispute list screen by fetching pages of disputes through VendorDisputeApi and
 * publishing each outcome as a UiState on a StateFlow. load and filterByStatus reset to Loading
 * and fetch page 1, refresh refetches page 1 while leaving current content on screen, and loadMore
 * appends the next page. currentStatus holds the filter that refresh and loadMore reuse, so it
 * only changes through load.
 */
package com.m404.app.ui.vendor

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.m404.app.MarketplaceApp
import com.m404.shared.api.VendorDisputeApi
import com.m404.shared.model.PaginationDto
import com.m404.shared.model.VendorDisputeDto
import com.m404.shared.network.PlatformHttpClient
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

class VendorDisputeListViewModel : ViewModel() {

    /**
     * Content keeps the pagination that loadMore checks, and Empty keeps the chosen status so an
     * empty filter result still shows which filter is active.
     */
    sealed class UiState {
        data object Loading : UiState()
        data class Content(
            val disputes: List<VendorDisputeDto>,
            val pagination: PaginationDto,
            val selectedStatus: String? = null,
            val statuses: List<String> = emptyList(),
            val isLoadingMore: Boolean = false,
            val isRefreshing: Boolean = false
        ) : UiState()
        data class Empty(val selectedStatus: String? = null) : UiState()
        data class Error(val message: String) : UiState()
    }

    /**
     * The cast throws when the view model is built if the app's httpClient is not a
     * PlatformHttpClient.
     */
    private val api = VendorDisputeApi(MarketplaceApp.instance.httpClient as PlatformHttpClient)

    private val _state = MutableStateFlow<UiState>(UiState.Loading)
    val state: StateFlow<UiState> = _state

    private var currentStatus: String? = null

    fun load(status: String? = null) {
        currentStatus = status
        viewModelScope.launch {
            _state.value = UiState.Loading
            fetchDisputes(status, 1)
        }
    }

    fun refresh() {
        val current = _state.value
        if (current is UiState.Content) {
            // Only Content gets the refreshing flag; fetchDisputes builds a new Content whose
            // isRefreshing defaults to false, which ends the refresh.
            _state.value = current.copy(isRefreshing = true)
        }
        viewModelScope.launch {
            fetchDisputes(currentStatus, 1)
        }
    }

    fun filterByStatus(status: String?) {
        load(status)
    }

    fun loadMore() {
        viewModelScope.launch {
            val current = _state.value as? UiState.Content ?: return@launch
            // Stops at the last page, for example currentPage 3 with lastPage 3, and while a page
            // is already loading, so a page is never requested twice.
            if (current.isLoadingMore || current.pagination.currentPage >= current.pagination.lastPage) return@launch

            _state.value = current.copy(isLoadingMore = true)
            fetchMoreDisputes(currentStatus, current.pagination.currentPage + 1)
        }
    }

    private suspend fun fetchDisputes(status: String?, page: Int) {
        val result = api.getDisputes(status = status, page = page)
        result.onSuccess { response ->
            if (response.disputes.isEmpty()) {
                // A refresh that returns no rows also drops any listed disputes here.
                _state.value = UiState.Empty(selectedStatus = status)
            } else {
                _state.value = UiState.Content(
                    disputes = response.disputes,
                    pagination = response.pagination,
                    selectedStatus = status,
                    statuses = response.statuses
                )
            }
        }.onFailure { error ->
            _state.value = UiState.Error(error.message ?: "Erreur lors du chargement")
        }
    }

    private suspend fun fetchMoreDisputes(status: String?, page: Int) {
        // The snapshot is taken before the request, and both outcomes copy from it. If the state
        // changed while the page loads, the reply is dropped.
        val current = _state.value as? UiState.Content ?: return
        val result = api.getDisputes(status = status, page = page)
        if (_state.value !== current) return
        result.onSuccess { response ->
            _state.value = current.copy(
                disputes = current.disputes + response.disputes,
                pagination = response.pagination,
                isLoadingMore = false
            )
        }.onFailure {
            // Loaded rows and the page number stay as they were, so a later loadMore asks for the
            // same page again.
            _state.value = current.copy(isLoadingMore = false)
        }
    }
}
