/*
 * A zero-argument swipe handler that passes its stored swipe type, thread, name, confirmation flag
 * and view model to handleSwipeAction. It also passes a callback that stores the SwipeAction it
 * reports in pendingSwipeAction, and it holds no other logic.
 */
package com.m404.app.ui.messaging

import androidx.compose.runtime.MutableState

import com.m404.app.data.local.SwipeActionType
import com.m404.shared.model.ThreadDto

internal class LeftSwipeAction(
    private val swipeAction: SwipeActionType,
    private val thread: ThreadDto,
    private val threadName: String,
    private val swipeConfirmationEnabled: Boolean,
    private val viewModel: UnifiedListViewModel,
    private val pendingSwipeAction: MutableState<SwipeAction?>,
) : Function0<Unit> {
    override operator fun invoke() {
        handleSwipeAction(
            swipeAction,
            thread,
            threadName,
            swipeConfirmationEnabled,
            viewModel,
            object : Function1<SwipeAction, Unit> {
                override operator fun invoke(action: SwipeAction) {
                    // Writing the shared MutableState lets any composition that reads
                    // pendingSwipeAction see the new action.
                    pendingSwipeAction.value = action
                }
            }
        )
    }
}
