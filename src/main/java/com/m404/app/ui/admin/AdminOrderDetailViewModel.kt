package com.m404.app.ui.admin

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.m404.app.MarketplaceApp
import com.m404.shared.api.AdminOrdersApi
import com.m404.shared.model.AdminOrderDetailResponse
import com.m404.shared.network.PlatformHttpClient
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

// ─────────────────────────────────────────────────────────────────────────────
// Order detail
// ─────────────────────────────────────────────────────────────────────────────

class AdminOrderDetailViewModel : ViewModel() {

    /**
     * Content carries its own refresh and action flags, so the loaded order stays on screen while
     * either is in progress; Loading and Error carry no order.
     */
    sealed class UiState {
        data object Loading : UiState()
        data class Content(
            val data: AdminOrderDetailResponse,
            val isRefreshing: Boolean = false,
            val isActioning: Boolean = false
        ) : UiState()
        data class Error(val message: String) : UiState()
    }

    /**
     * The cast fails with a ClassCastException when the view model is built if the app's client is
     * not a PlatformHttpClient.
     */
    private val api = AdminOrdersApi(MarketplaceApp.instance.httpClient as PlatformHttpClient)

    private val _state = MutableStateFlow<UiState>(UiState.Loading)
    val state: StateFlow<UiState> = _state

    /**
     * No replay or buffer is configured, so a message emitted while nothing collects is lost.
     */
    private val _events = MutableSharedFlow<String>()
    val events: SharedFlow<String> = _events

    /**
     * Set by load and used by every later request.
     */
    private var orderId = ""

    fun load(id: String) {
        orderId = id
        viewModelScope.launch {
            // Unlike refresh, this drops any shown order and goes to the full Loading state.
            _state.value = UiState.Loading
            fetchOrder()
        }
    }

    fun refresh() {
        viewModelScope.launch {
            (_state.value as? UiState.Content)?.let {
                _state.value = it.copy(isRefreshing = true)
            }
            fetchOrder()
        }
    }

    fun forceStatus(status: String, reason: String) {
        viewModelScope.launch {
            setActioning(true)
            api.forceStatus(orderId, status, reason)
                .onSuccess { result ->
                    _events.emit(result.message)
                    // The refetch replaces Content with default flags, which clears isActioning,
                    // or moves to Error if it fails.
                    fetchOrder()
                }
                .onFailure { e ->
                    _events.emit(e.message ?: "Erreur")
                    // On failure nothing replaces the state, so the flag must be reset by hand.
                    setActioning(false)
                }
        }
    }

    private suspend fun fetchOrder() {
        api.getOrder(orderId)
            .onSuccess { _state.value = UiState.Content(it) }
            .onFailure { _state.value = UiState.Error(it.message ?: "Erreur inconnue") }
    }

    private fun setActioning(value: Boolean) {
        (_state.value as? UiState.Content)?.let {
            _state.value = it.copy(isActioning = value)
        }
    }
}
