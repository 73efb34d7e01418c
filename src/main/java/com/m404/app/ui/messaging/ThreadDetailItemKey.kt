/*
 * Maps a list index to its message's key; an out-of-range index throws.
 */
package com.m404.app.ui.messaging

private class ThreadDetailItemKey(
    private val key: (DisplayMessage) -> Any,
    private val items: List<DisplayMessage>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
