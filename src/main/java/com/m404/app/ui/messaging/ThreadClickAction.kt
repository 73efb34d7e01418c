/*
 * A click handler that reports only the thread's id to onThreadClick, not the whole thread.
 */
package com.m404.app.ui.messaging

import com.m404.shared.model.ThreadDto

internal class ThreadClickAction(
    private val onThreadClick: (String) -> Unit,
    private val thread: ThreadDto,
) : Function0<Unit> {
    override operator fun invoke() {
        onThreadClick(thread.id)
    }
}
