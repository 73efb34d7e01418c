/*
 * Maps a list index to the key of the message there.
 */
package com.m404.app.ui.messaging

internal class ItemKeyByIndex(private val key: (DisplayMessage) -> Any, private val items: List<DisplayMessage>) : (Int) -> Any {
    override fun invoke(index: Int) = key(items[index])
}
