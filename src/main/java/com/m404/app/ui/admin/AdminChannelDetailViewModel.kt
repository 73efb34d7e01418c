/*
 * Drives the screen for one admin channel: it loads the channel and its messages, then polls every
 * five seconds for newer messages, and it sends and deletes messages through the same API object.
 * The screen state flows through `state` as Loading, Error or Content. Send, delete and poll
 * results update a copy of the current Content. Notices for the user go out once through `events`.
 * `load` must run first, because it sets the channel id and the poll cursor that the other calls
 * read.
 */
package com.m404.app.ui.admin

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.m404.app.MarketplaceApp
import com.m404.app.ui.messaging.DisplayMessage
import com.m404.shared.api.AdminChannelApi
import com.m404.shared.model.AdminChannelDto
import com.m404.shared.network.PlatformHttpClient
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

/** ViewModel for one admin channel — messages + polling */
class AdminChannelDetailViewModel(
) : ViewModel() {

    /**
     * The app's shared `httpClient` is cast to `PlatformHttpClient`, so a client of any other type
     * throws `ClassCastException` when this ViewModel is built.
     */
    private val api = AdminChannelApi(MarketplaceApp.instance.httpClient as PlatformHttpClient)

    // ── State ──────────────────────────────────────────────────────────────────

    sealed class UiState {
        object Loading : UiState()
        // `isSending` blocks a second send while one is in flight, and `replyingTo` holds the
        // message chosen for the reply preview.
        data class Content(
            val channel: AdminChannelDto,
            val messages: List<DisplayMessage>,
            val isSending: Boolean = false,
            val replyingTo: DisplayMessage? = null
        ) : UiState()
        data class Error(val message: String) : UiState()
    }

    private val _state = MutableStateFlow<UiState>(UiState.Loading)
    val state: StateFlow<UiState> = _state

    /**
     * With no replay or buffer, an event emitted while nothing is collecting is dropped.
     */
    private val _events = MutableSharedFlow<String>()
    /** One-shot events (user-facing messages) */
    val events: SharedFlow<String> = _events

    // ── Polling ────────────────────────────────────────────────────────────────

    private var pollingJob: Job? = null
    /**
     * This is the server's cursor from the last fetch; while it is empty, a poll asks for messages
     * without a `since` bound.
     */
    private var serverTime: String = ""
    private var channelId: String = ""

    /** Get the current user's ID, or an empty string if unknown */
    fun getCurrentUserId(): String {
        // Returns "" when either the config or its user is null.
        return MarketplaceApp.instance.uiConfigManager.config.value?.user?.id ?: ""
    }

    // ── Public API ─────────────────────────────────────────────────────────────

    /** Set the replying-to message (long press on a bubble) */
    fun setReplyingTo(msg: DisplayMessage) {
        // This does nothing unless content is showing, as in `cancelReply`.
        val current = _state.value as? UiState.Content ?: return
        _state.value = current.copy(replyingTo = msg)
    }

    /** Cancel the reply-to preview */
    fun cancelReply() {
        val current = _state.value as? UiState.Content ?: return
        _state.value = current.copy(replyingTo = null)
    }

    /** Load channel detail + first messages */
    fun load(id: String) {
        // The id is stored before the coroutine starts, so sends, deletes and polls all target it.
        channelId = id
        viewModelScope.launch {
            _state.value = UiState.Loading

            val channelResult = api.getChannel(id)
            // If fetching the channel fails, the screen shows Error and polling never starts.
            val channel = channelResult.getOrElse { e ->
                _state.value = UiState.Error(e.message ?: "Unknown error")
                return@launch
            }.channel

            val messagesResult = api.getMessages(id)
            if (messagesResult.isSuccess) {
                val resp = messagesResult.getOrThrow()
                serverTime = resp.serverTime
                _state.value = UiState.Content(
                    channel  = channel,
                    messages = resp.messages.map { it.toDisplayMessage() }
                )
                startPolling()
            } else {
                // Show channel but no messages if load fails
                _state.value = UiState.Content(channel = channel, messages = emptyList())
                // Polling still starts after a failed message fetch, and `serverTime` keeps its
                // old value, so the next poll refetches without a cursor.
                startPolling()
            }
        }
    }

    /** Send a message to the channel */
    fun sendMessage(text: String) {
        val current = _state.value as? UiState.Content ?: return
        val trimmed = text.trim()
        // Blank text, or a send while another is still in flight, is ignored.
        if (trimmed.isEmpty() || current.isSending) return

        // The reply id is captured before the preview is cleared on the next line.
        val replyToId = current.replyingTo?.id

        // Mark as sending and clear reply preview
        _state.value = current.copy(isSending = true, replyingTo = null)

        viewModelScope.launch {
            // On success, `pollMessages` runs before `isSending` is reset, so the sent message can
            // appear before the input is enabled again.
            api.sendMessage(channelId, trimmed, replyToId)
                .onSuccess {
                    // Refresh to get the resolved message from server
                    pollMessages()
                    val fresh = _state.value as? UiState.Content
                    if (fresh != null) _state.value = fresh.copy(isSending = false)
                }
                .onFailure { e ->
                    val fresh = _state.value as? UiState.Content ?: return@launch
                    _state.value = fresh.copy(isSending = false)
                    _events.emit(e.message ?: "Send error")
                }
        }
    }

    /** Delete a message */
    fun deleteMessage(messageId: String) {
        viewModelScope.launch {
            api.deleteMessage(channelId, messageId)
                .onSuccess {
                    val current = _state.value as? UiState.Content ?: return@launch
                    // The message is removed from the local list only after the server confirms
                    // the delete.
                    val filtered = current.messages.filter { it.id != messageId }
                    _state.value = current.copy(messages = filtered)
                    _events.emit("Message supprimé")
                }
                .onFailure { e ->
                    _events.emit(e.message ?: "Delete error")
                }
        }
    }

    // ── Polling helpers ────────────────────────────────────────────────────────

    private fun startPolling() {
        // Cancelling the previous job keeps a repeated `load` from running two poll loops.
        pollingJob?.cancel()
        pollingJob = viewModelScope.launch {
            while (isActive) {
                // The wait comes before each fetch, so the first poll happens five seconds after
                // the load.
                delay(5_000)
                pollMessages()
            }
        }
    }

    private suspend fun pollMessages() {
        val since = serverTime.takeIf { it.isNotEmpty() }
        api.getMessages(channelId, since)
            .onSuccess { resp ->
                serverTime = resp.serverTime
                if (resp.messages.isEmpty()) return

                val current = _state.value as? UiState.Content ?: return
                // Merge: keep existing + append new (by id)
                val existingIds = current.messages.map { it.id }.toSet()
                val newMsgs = resp.messages
                    .filter { it.id !in existingIds }
                    .map { it.toDisplayMessage() }

                if (newMsgs.isNotEmpty()) {
                    _state.value = current.copy(messages = current.messages + newMsgs)
                }
            }
    }

    override fun onCleared() {
        pollingJob?.cancel()
        super.onCleared()
    }
}
