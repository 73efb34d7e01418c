/*
 * Loads referral info through ReferralApi and exposes it as a StateFlow of UiState, starting at
 * Loading. Both load and refresh replace the whole state with Content or Error from a fetch made
 * without a page number. refresh keeps the current content visible, with isRefreshing set, until
 * that result arrives. loadMore fetches the next earnings page and appends it to the existing
 * history, guarded by isLoadingMore.
 */
package com.m404.app.ui.referral

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.m404.app.MarketplaceApp
import com.m404.shared.api.ReferralApi
import com.m404.shared.model.ReferralResponse
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * Gère le chargement des informations de parrainage :
 * - Pagination de l'historique des gains.
 */
class ReferralViewModel : ViewModel() {

    sealed class UiState {
        data object Loading : UiState()
        data class Content(
            val data: ReferralResponse,
            val isRefreshing: Boolean = false,
            val isLoadingMore: Boolean = false,
        ) : UiState()
        data class Error(val message: String) : UiState()
    }

    /**
     * Built from the application's shared httpClient, so MarketplaceApp.instance must be set
     * before this ViewModel is created.
     */
    private val api = ReferralApi(MarketplaceApp.instance.httpClient)

    private val _state = MutableStateFlow<UiState>(UiState.Loading)
    val state: StateFlow<UiState> = _state

    fun load() {
        viewModelScope.launch { fetchData() }
    }

    /**
     * From Loading or Error nothing changes until the fetch ends. The new Content that fetchData
     * sets has isRefreshing false by default, which clears the flag.
     */
    fun refresh() {
        val current = _state.value
        if (current is UiState.Content) {
            _state.value = current.copy(isRefreshing = true)
        }
        viewModelScope.launch { fetchData(forceRefresh = true) }
    }

    fun loadMore() {
        // The function exits with no content, while a page is already loading, without pagination,
        // or on the last page. For example, with currentPage 3 and lastPage 3 it stops, and with
        // currentPage 2 it requests page 3.
        val current = _state.value as? UiState.Content ?: return
        if (current.isLoadingMore) return
        val pagination = current.data.earningsHistoryPagination ?: return
        if (pagination.currentPage >= pagination.lastPage) return

        _state.value = current.copy(isLoadingMore = true)
        viewModelScope.launch {
            api.getReferralInfo(pagination.currentPage + 1)
                .onSuccess { next ->
                    _state.update {
                        // The state is checked again because a refresh or error may have replaced
                        // it during the request. New entries go after the loaded ones, and the
                        // response's pagination replaces the old one.
                        if (it is UiState.Content) it.copy(
                            data = it.data.copy(
                                earningsHistory = it.data.earningsHistory + next.earningsHistory,
                                earningsHistoryPagination = next.earningsHistoryPagination,
                            ),
                            isLoadingMore = false,
                        ) else it
                    }
                }
                .onFailure {
                    // On failure only the flag is cleared, so the loaded pages stay and loadMore
                    // can be called again.
                    _state.update {
                        if (it is UiState.Content) it.copy(isLoadingMore = false) else it
                    }
                }
        }
    }

    /**
     * Either outcome replaces the whole state, which drops any pages appended by loadMore. A fixed
     * message is used when the exception has none.
     */
    private suspend fun fetchData(forceRefresh: Boolean = false) {
        api.getReferralInfo(forceRefresh = forceRefresh)
            .onSuccess { data -> _state.value = UiState.Content(data) }
            .onFailure { e -> _state.value = UiState.Error(e.message ?: "Erreur de chargement") }
    }
}
