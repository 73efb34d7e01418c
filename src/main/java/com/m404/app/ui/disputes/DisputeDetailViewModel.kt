/*
 * Holds the screen state for one dispute. load stores the id and fetches its detail into a
 * StateFlow. refresh fetches the same id again, and sendMessage posts the draft reply and then
 * fetches again. Every fetch result overwrites the whole state with a fresh Content or Error, so
 * the draft text and flags go back to their defaults.
 */
package com.m404.app.ui.disputes

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.m404.app.MarketplaceApp
import com.m404.shared.api.DisputeApi
import com.m404.shared.model.AddDisputeMessageRequest
import com.m404.shared.model.DisputeDetailResponse
import com.m404.shared.network.PlatformHttpClient
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class DisputeDetailViewModel : ViewModel() {

    private val api = DisputeApi(MarketplaceApp.instance.httpClient as PlatformHttpClient)
    private val _state = MutableStateFlow<UiState>(UiState.Loading)
    val state: StateFlow<UiState> = _state

    /**
     * Only load sets this, so refresh and sendMessage return early and do nothing before load has
     * run.
     */
    private var currentId: String? = null

    fun load(disputeId: String) {
        currentId = disputeId
        viewModelScope.launch {
            _state.value = UiState.Loading
            fetchDispute(disputeId)
        }
    }

    fun refresh() {
        val id = currentId ?: return
        viewModelScope.launch {
            // Only a Content state gets the refreshing flag. A Loading or Error state stays as it
            // is until the fetch ends.
            _state.update { if (it is UiState.Content) it.copy(isRefreshing = true) else it }
            fetchDispute(id)
        }
    }

    fun setNewMessage(text: String) {
        _state.update { if (it is UiState.Content) it.copy(newMessage = text) else it }
    }

    fun sendMessage() {
        val content = _state.value as? UiState.Content ?: return
        val disputeId = currentId ?: return
        // The trimmed text is sent, so "  hi " posts "hi". A draft that is blank or only
        // whitespace sends nothing.
        val msg = content.newMessage.trim()
        if (msg.isBlank()) return

        viewModelScope.launch {
            // Built from the snapshot taken on entry, and clears any earlier error while the
            // request runs.
            _state.value = content.copy(isSending = true, error = null)
            api.addMessage(disputeId, AddDisputeMessageRequest(msg)).fold(
                onSuccess = { response ->
                    if (response.success) {
                        _state.update {
                            if (it is UiState.Content) it.copy(newMessage = "", isSending = false) else it
                        }
                        // The fetch that follows puts the new message into the shown detail.
                        fetchDispute(disputeId)
                    } else {
                        // A reply with success false keeps the draft and shows the server's error.
                        _state.update {
                            if (it is UiState.Content) it.copy(isSending = false, error = response.error) else it
                        }
                    }
                },
                onFailure = { e ->
                    _state.update {
                        if (it is UiState.Content) it.copy(isSending = false, error = e.message) else it
                    }
                }
            )
        }
    }

    private suspend fun fetchDispute(disputeId: String) {
        // A failure with no message falls back to a fixed text, so Error always carries one.
        api.getDispute(disputeId).fold(
            onSuccess = { response ->
                _state.value = UiState.Content(detail = response)
            },
            onFailure = { e ->
                _state.value = UiState.Error(e.message ?: "Erreur inconnue")
            }
        )
    }

    sealed class UiState {
        data object Loading : UiState()
        data class Error(val message: String) : UiState()
        /**
         * error holds only send failures. Load failures become the Error state instead.
         */
        data class Content(
            val detail: DisputeDetailResponse,
            val newMessage: String = "",
            val isSending: Boolean = false,
            val isRefreshing: Boolean = false,
            val error: String? = null
        ) : UiState()
    }
}
