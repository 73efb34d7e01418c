/*
 * Builds the same row as ThreadItemContent, except that every handler is a named class instance
 * rather than an inline lambda: ThreadClickAction, ThreadContextAction, ProfileClickAction and the
 * two swipe actions. Its onProfileClick takes non-null strings for the third and fifth arguments,
 * where ThreadItemContent's allows null.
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
internal class ThreadItemContentAlt(
    private val thread: ThreadDto,
    private val onThreadClick: (String) -> Unit,
    private val rightSwipeAction: SwipeActionType,
    private val leftSwipeAction: SwipeActionType,
    private val threadName: String,
    private val viewModel: UnifiedListViewModel,
    private val contextThread: MutableState<ThreadDto?>,
    private val onProfileClick: (String, String, String, Boolean, String) -> Unit,
    private val swipeConfirmationEnabled: Boolean,
    private val pendingSwipeAction: MutableState<SwipeAction?>,
    private val previews: androidx.compose.runtime.State<Map<String, String>>,
) {
    @Composable
    operator fun invoke() {
        // previewText is null when previews holds no entry for thread.id.
        com.m404.app.ui.messaging.SwipeableThreadListItem(
            thread = thread,
            onClick = androidx.compose.runtime.remember(onThreadClick,thread) { 
                    // Keyed on onThreadClick and thread, so a new callback or thread replaces the
                    // handler instead of keeping the old one.
                    ThreadClickAction(onThreadClick, thread)
            },
            onLongClick = androidx.compose.runtime.remember(thread) { 
                    // Keyed only on thread, so contextThread is captured when the handler is first
                    // built. A different state holder passed later is not picked up until thread
                    // changes.
                    ThreadContextAction(thread, contextThread)
            },
            onProfileClick = thread.otherParticipant?.let { participant ->
                remember(onProfileClick,participant) {
                    // Built only when otherParticipant is non-null; otherwise onProfileClick is
                    // passed to the row as null.
                    ProfileClickAction(onProfileClick, participant)
                }
            },
            rightSwipeAction = rightSwipeAction,
            leftSwipeAction = leftSwipeAction,
            onRightSwipe = androidx.compose.runtime.remember(thread,threadName,viewModel,rightSwipeAction,swipeConfirmationEnabled) { 
                    // Rebuilt for a new thread, threadName, viewModel, action or confirmation setting.
                    RightSwipeAction(rightSwipeAction, thread, threadName, swipeConfirmationEnabled, viewModel, pendingSwipeAction)
            },
            onLeftSwipe = androidx.compose.runtime.remember(thread,threadName,viewModel,leftSwipeAction,swipeConfirmationEnabled) { 
                    // Same keys as the right swipe, but keyed on and using leftSwipeAction.
                    LeftSwipeAction(leftSwipeAction, thread, threadName, swipeConfirmationEnabled, viewModel, pendingSwipeAction)
            },
            previewText = previews.value[thread.id]
        )
    }
}
