package com.m404.app.ui.messaging

import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.launch

/** The bubble's actions that the thread's list (ThreadDetailItemContent) calls on its view model. */

/** Hands the viewer the medium's decrypted bytes once they are downloaded (null when that fails). */
fun ThreadDetailViewModel.loadMediaForViewer(message: DisplayMessage, onResult: (ByteArray?) -> Unit) {
    viewModelScope.launch { onResult(getMediaBytes(message)) }
}

fun ThreadDetailViewModel.downloadFile(message: DisplayMessage) = requestMediaBytes(message)

/** Sends a message's text again. */
fun ThreadDetailViewModel.retryMessage(message: DisplayMessage) {
    message.content?.let { sendMessage(it) }
}

/** Lists the other conversations a message can be forwarded to. */
fun ThreadDetailViewModel.openForwardSheet(message: DisplayMessage) = loadForwardThreads()

/** A tap on a bubble: in selection mode it adds or removes the message. */
fun ThreadDetailViewModel.openBubbleMenu(message: DisplayMessage) {
    if ((state.value as? ThreadDetailViewModel.UiState.Content)?.isSelectionMode == true) toggleMessageSelection(message.id)
}
