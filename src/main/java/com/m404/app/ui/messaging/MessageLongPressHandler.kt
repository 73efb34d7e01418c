/*
 * On long press, toggles the message's selection in selection mode, otherwise writes the message
 * into the contextMessage state.
 */
package com.m404.app.ui.messaging

import androidx.compose.runtime.MutableState

class MessageLongPressHandler(
    private val uiState: ThreadDetailViewModel.UiState,
    private val viewModel: ThreadDetailViewModel,
    private val contextMessage: MutableState<DisplayMessage?>,
) : (DisplayMessage) -> Unit {
    override fun invoke(msg: DisplayMessage) {
        // Uses the state captured at construction, and a non-Content state throws here.
        val content = uiState as ThreadDetailViewModel.UiState.Content
        if (content.isSelectionMode) {
            viewModel.toggleMessageSelection(msg.id)
        } else {
            contextMessage.value = msg
        }
    }
}
