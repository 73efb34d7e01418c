package com.m404.app.ui.messaging

import androidx.compose.runtime.MutableState

import com.m404.shared.model.ThreadDto

/**
 * Sets the given [ThreadDto] as the context thread.
 */
internal class SetContextThreadAction(
  private val thread: ThreadDto,
  private val contextThreadState: MutableState<ThreadDto?>,
) : () -> Unit {
  override fun invoke() {
    // Writing this state recomposes every composable that reads the context thread.
    contextThreadState.value = thread
  }
}
