/*
 * Wraps handleSwipeAction as a no-argument callback for a right swipe, mirroring the left-swipe
 * callback but with the right-swipe action type. The thread, name, confirmation flag and view
 * model pass through unchanged, and any pending action handleSwipeAction reports is stored in the
 * shared MutableState for the UI to observe.
 */
package com.m404.app.ui.messaging

import androidx.compose.runtime.MutableState

import com.m404.app.data.local.SwipeActionType
import com.m404.shared.model.ThreadDto

/**
 * Invokes [handleSwipeAction] with the right-swipe configuration.
 */
internal class RightSwipeCallback(
  private val rightSwipeAction: SwipeActionType,
  private val thread: ThreadDto,
  private val threadName: String,
  private val swipeConfirmationEnabled: Boolean,
  private val viewModel: UnifiedListViewModel,
  private val pendingSwipeActionState: MutableState<SwipeAction?>,
) : () -> Unit {
  /**
   * Handing over a setter lambda keeps handleSwipeAction unaware of Compose state; each value it
   * passes overwrites pendingSwipeActionState.value.
   */
  override fun invoke() = handleSwipeAction(
    rightSwipeAction,
    thread,
    threadName,
    swipeConfirmationEnabled,
    viewModel,
    { pendingSwipeActionState.value = it },
  )
}
