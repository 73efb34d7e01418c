/*
 * Maps a list index to the content type that contentType assigns to that item.
 */
package com.m404.app.ui.messaging

private class NewMessageContentOnlineContactsContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
