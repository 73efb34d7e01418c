package com.m404.app.ui.messaging

import com.m404.shared.model.ThreadDto

/**
 * Passes the id of the given [ThreadDto] to [onThreadClick] when the user taps the thread row.
 */
internal class OpenThreadAction(
  private val onThreadClick: (String) -> Unit,
  private val thread: ThreadDto,
) : () -> Unit {
  /**
   * Only the thread id reaches the callback, not the whole DTO.
   */
  override fun invoke() = onThreadClick(thread.id)
}
