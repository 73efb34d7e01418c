/*
 * Maps a list index to the key that key computes for that item.
 */
package com.m404.app.ui.messaging

private class NewMessageContentOnlineContactsKey(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = key(items[index])
}
