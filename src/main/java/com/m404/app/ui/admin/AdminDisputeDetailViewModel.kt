/*
 * Holds the state of an admin screen for one dispute: it fetches the dispute by id through the
 * admin disputes API and exposes it as a Loading, Content or Error state flow. Three admin actions
 * (mark under review, resolve, send a message) share one pattern. Each sets a busy flag on the
 * shown content and calls the API. On success it emits the server's message as a one-shot event
 * and refetches. On failure it restores the earlier content and emits the error text. load must
 * run first, since every call reads the stored dispute id.
 */
package com.m404.app.ui.admin

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.m404.app.MarketplaceApp
import com.m404.shared.api.AdminDisputesApi
import com.m404.shared.model.AdminDisputeDetailResponse
import com.m404.shared.network.PlatformHttpClient
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

class AdminDisputeDetailViewModel : ViewModel() {

    /**
     * The app's shared client is cast to PlatformHttpClient, so any other client type makes this
     * cast throw when the view model is built.
     */
    private val api = AdminDisputesApi(
        MarketplaceApp.getInstance().httpClient as PlatformHttpClient,
    )

    sealed class UiState {
        data object Loading : UiState()
        data class Content(
            val data: AdminDisputeDetailResponse,
            val isRefreshing: Boolean = false,
            val isActioning: Boolean = false,
        ) : UiState()
        data class Error(val message: String) : UiState()
    }

    private val _state  = MutableStateFlow<UiState>(UiState.Loading)
    val state: StateFlow<UiState> = _state

    /**
     * Created with no replay or buffer, so a message emitted while nothing collects is dropped
     * rather than kept for later.
     */
    private val _events = MutableSharedFlow<String>()
    val events: SharedFlow<String> = _events

    /**
     * Set only by load and read by every API call, so refresh and the actions always target the
     * last loaded dispute.
     */
    private var disputeId: String = ""

    fun load(id: String) {
        disputeId = id
        viewModelScope.launch {
            _state.value = UiState.Loading
            fetchDetail()
        }
    }

    /**
     * Content stays on screen with isRefreshing set. From Loading or Error the screen falls back
     * to a full Loading state.
     */
    fun refresh() {
        val current = _state.value
        if (current is UiState.Content) {
            viewModelScope.launch {
                _state.value = current.copy(isRefreshing = true)
                fetchDetail()
            }
        } else {
            viewModelScope.launch {
                _state.value = UiState.Loading
                fetchDetail()
            }
        }
    }

    fun markUnderReview() {
        // Actions do nothing unless content is shown. The snapshot taken here is what failure
        // restores, with isActioning cleared.
        val current = _state.value as? UiState.Content ?: return
        viewModelScope.launch {
            _state.value = current.copy(isActioning = true)
            api.markUnderReview(disputeId)
                .fold(
                    onSuccess = { res ->
                        _events.emit(res.message)
                        fetchDetail()
                    },
                    onFailure = { e ->
                        _state.value = current.copy(isActioning = false)
                        _events.emit(e.message ?: "Erreur")
                    },
                )
        }
    }

    fun resolve(resolution: String, notes: String, buyerRatio: Float? = null) {
        val current = _state.value as? UiState.Content ?: return
        viewModelScope.launch {
            _state.value = current.copy(isActioning = true)
            api.resolve(disputeId, resolution, notes, buyerRatio)
                .fold(
                    onSuccess = { res ->
                        _events.emit(res.message)
                        fetchDetail()
                    },
                    onFailure = { e ->
                        _state.value = current.copy(isActioning = false)
                        _events.emit(e.message ?: "Erreur")
                    },
                )
        }
    }

    fun sendMessage(text: String) {
        val current = _state.value as? UiState.Content ?: return
        viewModelScope.launch {
            _state.value = current.copy(isActioning = true)
            api.addMessage(disputeId, text)
                .fold(
                    onSuccess = { res ->
                        _events.emit(res.message)
                        fetchDetail()
                    },
                    onFailure = { e ->
                        _state.value = current.copy(isActioning = false)
                        _events.emit(e.message ?: "Erreur")
                    },
                )
        }
    }

    /**
     * Success builds a fresh Content whose flags default to false, which clears isRefreshing and
     * isActioning. Failure replaces even loaded content with Error.
     */
    private suspend fun fetchDetail() {
        api.getDispute(disputeId)
            .fold(
                onSuccess = { data ->
                    _state.value = UiState.Content(data)
                },
                onFailure = { e ->
                    _state.value = UiState.Error(e.message ?: "Erreur inconnue")
                },
            )
    }
}
