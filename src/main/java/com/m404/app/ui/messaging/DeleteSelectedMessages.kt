/*
 * Deletes the given messages on the server in order, then drops them from the shown list and ends
 * selection mode.
 */
package com.m404.app.ui.messaging

import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.launch

fun ThreadDetailViewModel.deleteSelectedMessages(ids: List<String>) {
    viewModelScope.launch {
        for (id in ids) {
            api.deleteMessage(threadId, id)
        }
        // State is read after the deletes finish, and a state that is not content is left as is.
        val current = _state.value as? ThreadDetailViewModel.UiState.Content ?: return@launch
        // Drop the deleted messages and leave selection mode
        _state.value = current.copy(
            messages = current.messages.filter { it.id !in ids },
            selectedMessageIds = emptySet(),
            isSelectionMode = false
        )
    }
}
