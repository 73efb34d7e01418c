/*
 * Wraps handleSwipeAction as a no-argument callback for a left swipe, so it can be passed straight
 * to a swipe handler. It forwards the stored action type, thread, name, confirmation flag and view
 * model unchanged. Any pending action that handleSwipeAction reports is written into the shared
 * MutableState, which composables reading it observe.
 */
package com.m404.app.ui.messaging

import androidx.compose.runtime.MutableState

import com.m404.app.data.local.SwipeActionType
import com.m404.shared.model.ThreadDto

/**
 * Invokes [handleSwipeAction] with the left-swipe configuration.
 */
internal class LeftSwipeCallback(
  private val leftSwipeAction: SwipeActionType,
  private val thread: ThreadDto,
  private val threadName: String,
  private val swipeConfirmationEnabled: Boolean,
  private val viewModel: UnifiedListViewModel,
  private val pendingSwipeActionState: MutableState<SwipeAction?>,
) : () -> Unit {
  /**
   * handleSwipeAction gets a setter rather than the state itself; whatever value it passes
   * replaces pendingSwipeActionState.value.
   */
  override fun invoke() = handleSwipeAction(
    leftSwipeAction,
    thread,
    threadName,
    swipeConfirmationEnabled,
    viewModel,
    { pendingSwipeActionState.value = it },
  )
}
