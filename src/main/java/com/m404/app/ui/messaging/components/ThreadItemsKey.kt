/*
 * Maps a list index to the caller's key, passing both the index and the thread.
 */
package com.m404.app.ui.messaging.components

import com.m404.shared.model.ThreadDto

class ThreadItemsKey(
    private val key: (Int, ThreadDto) -> Any,
    private val items: List<ThreadDto>,
) : (Int) -> Any {
    override fun invoke(p1: Int): Any = key(p1, items[p1])
}
