package com.m404.app.ui.messaging

import com.m404.app.data.local.SwipeActionType
import com.m404.shared.model.ThreadDto

/**
 * A swipe (or menu) action waiting for the user's confirmation. threadName is what the
 * confirmation message names.
 */
internal data class SwipeAction(
    val type: SwipeActionType,
    val thread: ThreadDto,
    val threadName: String,
)

/**
 * With confirmation on, the action is handed to onConfirmationNeeded (the screen shows the
 * dialog); otherwise it runs at once. NONE does nothing.
 */
internal fun handleSwipeAction(
    swipeAction: SwipeActionType,
    thread: ThreadDto,
    threadName: String,
    swipeConfirmationEnabled: Boolean,
    viewModel: UnifiedListViewModel,
    onConfirmationNeeded: (SwipeAction) -> Unit,
) {
    if (swipeAction == SwipeActionType.NONE) return
    val action = SwipeAction(swipeAction, thread, threadName)
    if (swipeConfirmationEnabled) {
        onConfirmationNeeded(action)
    } else {
        performSwipeAction(action, viewModel)
    }
}

/**
 * Each action toggles the thread's current state: archive/unarchive, mute/unmute, pin/unpin,
 * label/unlabel. Delete removes the thread.
 */
internal fun performSwipeAction(action: SwipeAction, viewModel: UnifiedListViewModel) {
    val thread = action.thread
    when (action.type) {
        SwipeActionType.NONE -> Unit
        SwipeActionType.ARCHIVE ->
            if (thread.isArchived) viewModel.unarchiveThread(thread.id) else viewModel.archiveThread(thread.id)
        SwipeActionType.MUTE ->
            if (thread.isMuted) viewModel.unmuteThread(thread.id) else viewModel.muteThread(thread.id)
        SwipeActionType.PIN ->
            if (thread.isPinned) viewModel.unpinThread(thread.id) else viewModel.pinThread(thread.id)
        SwipeActionType.LABEL ->
            viewModel.setLabel(thread.id, if (thread.label != null) null else IMPORTANT_LABEL)
        SwipeActionType.DELETE -> viewModel.deleteThread(thread.id)
    }
}

/** The label "mark important" sets; the list shows it under the thread's name. */
internal const val IMPORTANT_LABEL = "Important"
