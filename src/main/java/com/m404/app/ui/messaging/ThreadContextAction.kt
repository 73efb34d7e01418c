/*
 * A long-click handler that marks its thread as current by storing it in the shared contextThread
 * state.
 */
package com.m404.app.ui.messaging

import androidx.compose.runtime.MutableState

import com.m404.shared.model.ThreadDto

internal class ThreadContextAction(
    private val thread: ThreadDto,
    private val contextThread: MutableState<ThreadDto?>,
) : Function0<Unit> {
    override operator fun invoke() {
        contextThread.value = thread
    }
}
