/*
 * Maps a list index to the content type of that message.
 */
package com.m404.app.ui.messaging

internal class ItemContentTypeByIndex(private val contentType: (DisplayMessage) -> Any?, private val items: List<DisplayMessage>) : (Int) -> Any? {
    override fun invoke(index: Int) = contentType(items[index])
}
