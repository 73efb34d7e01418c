/*
 * Keeps the server health screen's state in a StateFlow, and every entry point runs through one
 * fetch routine. `load` resets the state to Loading first, and `refresh` marks any shown content
 * as refreshing. The auto-refresh loop fetches every 30 seconds while its flag stays true. A
 * failed fetch keeps content that is already shown and switches to Error only when no content was
 * shown.
 */
package com.m404.app.ui.admin

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.m404.app.MarketplaceApp
import com.m404.shared.api.AdminServerHealthApi
import com.m404.shared.model.ServerHealthResponse
import com.m404.shared.network.PlatformHttpClient
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

class AdminServerHealthViewModel : ViewModel() {

    /**
     * The shared client is cast to PlatformHttpClient, so any other client type throws
     * ClassCastException when the view model is built.
     */
    private val api = AdminServerHealthApi(MarketplaceApp.instance.httpClient as PlatformHttpClient)

    sealed class UiState {
        data object Loading : UiState()
        data class Content(val data: ServerHealthResponse, val isRefreshing: Boolean = false) : UiState()
        data class Error(val message: String) : UiState()
    }

    private val _state = MutableStateFlow<UiState>(UiState.Loading)
    val state: StateFlow<UiState> = _state

    /**
     * Checked after each delay, so stopAutoRefresh ends a loop only once its pending 30-second
     * wait finishes.
     */
    private var autoRefreshActive: Boolean = true

    fun load() {
        viewModelScope.launch {
            _state.value = UiState.Loading
            fetchData()
        }
    }

    fun refresh() {
        viewModelScope.launch {
            val current = _state.value
            if (current is UiState.Content) {
                _state.value = current.copy(isRefreshing = true)
            }
            fetchData()
        }
    }

    /**
     * Each call launches its own loop, so repeated calls poll side by side while the flag stays
     * true.
     */
    fun startAutoRefresh() {
        autoRefreshActive = true
        viewModelScope.launch {
            while (autoRefreshActive) {
                delay(30_000)
                if (!autoRefreshActive) break
                fetchData()
            }
        }
    }

    fun stopAutoRefresh() {
        autoRefreshActive = false
    }

    private suspend fun fetchData() {
        // Success always replaces the state with a new Content whose isRefreshing defaults to
        // false, clearing the refresh marker.
        api.getHealth()
            .onSuccess { _state.value = UiState.Content(it) }
            .onFailure { e ->
                val current = _state.value
                if (current is UiState.Content) {
                    _state.value = current.copy(isRefreshing = false)
                } else {
                    // A null exception message falls back to the fixed text.
                    _state.value = UiState.Error(e.message ?: "Erreur inconnue")
                }
            }
    }
}
