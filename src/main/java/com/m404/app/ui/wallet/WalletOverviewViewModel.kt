/*
 * Keeps the wallet overview screen's state in one StateFlow that moves between Loading, Content
 * and Error. load and refresh each launch a coroutine that fetches with forceRefresh set, and
 * fetchOverview writes the result into that shared state. load clears the screen to Loading first,
 * while refresh keeps the shown content.
 */
package com.m404.app.ui.wallet

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.m404.app.MarketplaceApp
import com.m404.shared.api.WalletApi
import com.m404.shared.model.WalletOverviewResponse
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

class WalletOverviewViewModel : ViewModel() {

    sealed class UiState {
        data object Loading : UiState()
        /**
         * isRefreshing defaults to false, so each successful fetch clears the refresh flag.
         */
        data class Content(val overview: WalletOverviewResponse, val isRefreshing: Boolean = false) : UiState()
        data class Error(val message: String) : UiState()
    }

    private val api = WalletApi(
        MarketplaceApp.instance.httpClient,
        MarketplaceApp.instance.apiCacheManager
    )

    private val _state = MutableStateFlow<UiState>(UiState.Loading)
    val state: StateFlow<UiState> = _state

    fun load() {
        viewModelScope.launch {
            _state.value = UiState.Loading
            fetchOverview(force = true)
        }
    }

    fun refresh() {
        viewModelScope.launch {
            val current = _state.value
            // Only Content gets the flag; Loading or Error stays as is until the fetch ends.
            if (current is UiState.Content) {
                _state.value = current.copy(isRefreshing = true)
            }
            fetchOverview(force = true)
        }
    }

    /**
     * A failure replaces any content, even mid-refresh, using a fixed message when the exception
     * has none.
     */
    private suspend fun fetchOverview(force: Boolean = false) {
        api.getOverview(forceRefresh = force)
            .onSuccess { overview ->
                _state.value = UiState.Content(overview)
            }
            .onFailure { e ->
                _state.value = UiState.Error(e.message ?: "Erreur inconnue")
            }
    }
}
