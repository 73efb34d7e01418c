/*
 * Maps a list index to its message's content type through the given per-message function.
 */
package com.m404.app.ui.messaging

private class ThreadDetailItemContentType(
    private val contentType: (DisplayMessage) -> Any?,
    private val items: List<DisplayMessage>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
