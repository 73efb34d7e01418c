/*
 * Holds the screen state for one vendor dispute and exposes it as a StateFlow. load fetches the
 * dispute detail and publishes Loading, then either Content or Error. While Content is shown,
 * updateMessageText edits the draft and sendMessage posts it. A successful send reloads the whole
 * detail; a failed one keeps the draft and sets sendError. Draft edits and sends do nothing until
 * a Content state exists.
 */
package com.m404.app.ui.vendor

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import com.m404.app.MarketplaceApp
import com.m404.shared.api.VendorDisputeApi
import com.m404.shared.model.VendorDisputeDetailDto
import com.m404.shared.model.VendorDisputeEscrowDto
import com.m404.shared.model.VendorDisputeMessageDto
import com.m404.shared.model.VendorDisputeOrderDto
import com.m404.shared.network.PlatformHttpClient

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

class VendorDisputeDetailViewModel : ViewModel() {

    /**
     * The cast requires the application's httpClient to be a PlatformHttpClient, otherwise
     * creating the view model throws.
     */
    private val api = VendorDisputeApi(MarketplaceApp.instance.httpClient as PlatformHttpClient)

    sealed class UiState {
        data object Loading : UiState()
        data class Error(val message: String) : UiState()
        // load only sets the four DTOs and canAddMessage, so each reload resets messageText to
        // empty and isSending to false; this is how a successful send clears the draft.
        data class Content(
            val dispute: VendorDisputeDetailDto,
            val order: VendorDisputeOrderDto,
            val escrow: VendorDisputeEscrowDto,
            val messages: List<VendorDisputeMessageDto>,
            val canAddMessage: Boolean = false,
            val messageText: String = "",
            val isSending: Boolean = false,
            val sendError: String? = null
        ) : UiState()
    }

    private val _state = MutableStateFlow<UiState>(UiState.Loading)
    val state: StateFlow<UiState> = _state

    fun load(disputeId: String) {
        viewModelScope.launch {
            // Each call replaces any Content with Loading first, so a reload briefly hides the
            // current detail and discards the draft.
            _state.value = UiState.Loading
            api.getDispute(disputeId)
                .onSuccess { response ->
                    _state.value = UiState.Content(
                        dispute = response.dispute,
                        order = response.order,
                        escrow = response.escrow,
                        messages = response.messages,
                        canAddMessage = response.dispute.canAddMessage
                    )
                }
                .onFailure { e ->
                    _state.value = UiState.Error(e.message ?: "Erreur lors du chargement")
                }
        }
    }

    fun updateMessageText(text: String) {
        // Edits are ignored while loading or in error; clearing sendError removes a stale send
        // error as soon as the user types.
        val current = _state.value as? UiState.Content ?: return
        _state.value = current.copy(messageText = text, sendError = null)
    }

    fun sendMessage(disputeId: String) {
        val current = _state.value as? UiState.Content ?: return
        // Blank drafts such as "  " are not sent, and a second tap while a send is in flight is
        // ignored.
        if (current.messageText.isBlank() || current.isSending) return

        viewModelScope.launch {
            _state.value = current.copy(isSending = true, sendError = null)
            api.addMessage(disputeId, current.messageText)
                .onSuccess { response ->
                    if (response.success) {
                        // Recharger le détail pour voir le nouveau message
                        load(disputeId)
                    } else {
                        // The state is read again instead of reusing current, because it may have
                        // changed during the request; if it is no longer Content, the error is
                        // dropped.
                        val s = _state.value as? UiState.Content
                        if (s != null) {
                            _state.value = s.copy(
                                isSending = false,
                                sendError = response.error ?: "Erreur lors de l'envoi"
                            )
                        }
                    }
                }
                .onFailure { e ->
                    val s = _state.value as? UiState.Content
                    if (s != null) {
                        _state.value = s.copy(
                            isSending = false,
                            sendError = e.message ?: "Erreur lors de l'envoi"
                        )
                    }
                }
        }
    }
}
