/*
 * Builds one thread row by passing SwipeableThreadListItem a set of remembered handlers. Clicks go
 * to ThreadClickAction, long clicks to an inline lambda that sets contextThread, profile taps to
 * an optional lambda, and swipes to RightSwipeAction and LeftSwipeAction objects. Long clicks and
 * chosen swipe actions reach the owner through the shared contextThread and pendingSwipeAction
 * holders that these handlers write.
 */
package com.m404.app.ui.messaging

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

import com.m404.app.data.local.SwipeActionType
import com.m404.shared.model.ThreadDto

/**
 * List row content for a single thread, wiring click, long-click, profile and swipe callbacks
 * to [SwipeableThreadListItem].
 */
internal class ThreadItemContent(
    private val thread: ThreadDto,
    private val onThreadClick: (String) -> Unit,
    private val rightSwipeAction: SwipeActionType,
    private val leftSwipeAction: SwipeActionType,
    private val threadName: String,
    private val viewModel: UnifiedListViewModel,
    private val contextThread: MutableState<ThreadDto?>,
    private val onProfileClick: (String, String, String?, Boolean, String?) -> Unit,
    private val swipeConfirmationEnabled: Boolean,
    private val pendingSwipeAction: MutableState<SwipeAction?>,
    private val previews: androidx.compose.runtime.State<Map<String, String>>,
) {
    /**
     * Must run inside composition because it calls remember. Each remember keeps its handler
     * across recompositions until one of its keys changes.
     */
    @Composable
    operator fun invoke() {
        // onProfileClick is null when the thread has no otherParticipant, and previewText is null
        // when previews has no entry for thread.id. Reading previews.value here makes the row
        // recompose when that map changes.
        com.m404.app.ui.messaging.SwipeableThreadListItem(
            thread = thread,
            onClick = androidx.compose.runtime.remember(onThreadClick,thread) { ThreadClickAction(onThreadClick, thread) },
            onLongClick = androidx.compose.runtime.remember(thread) { 
                    { contextThread.value = thread }
            },
            onProfileClick = thread.otherParticipant?.let { participant ->
                remember(onProfileClick,participant) {
                    { onProfileClick(participant.id, participant.username, participant.profilePicture, participant.isOnline, participant.lastSeenAt) }
                }
            },
            rightSwipeAction = rightSwipeAction,
            leftSwipeAction = leftSwipeAction,
            onRightSwipe = androidx.compose.runtime.remember(thread,threadName,viewModel,rightSwipeAction,swipeConfirmationEnabled) { 
                    // This handler is rebuilt when thread, threadName, viewModel, rightSwipeAction or
                    // swipeConfirmationEnabled changes.
                    // The other constructor values are captured when it is built.
                    RightSwipeAction(rightSwipeAction, thread, threadName, swipeConfirmationEnabled, viewModel, pendingSwipeAction)
            },
            onLeftSwipe = androidx.compose.runtime.remember(thread,threadName,viewModel,leftSwipeAction,swipeConfirmationEnabled) { 
                    // Keyed like the right swipe but on leftSwipeAction, so changing only one
                    // side's action rebuilds only that side's handler.
                    LeftSwipeAction(leftSwipeAction, thread, threadName, swipeConfirmationEnabled, viewModel, pendingSwipeAction)
            },
            previewText = previews.value[thread.id]
        )
    }
}
