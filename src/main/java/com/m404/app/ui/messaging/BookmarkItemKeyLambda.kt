package com.m404.app.ui.messaging

import kotlin.jvm.internal.Lambda

// Maps a list index to the key of the item at that index.
class BookmarkItemKeyLambda(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>
) : Lambda<Any?>(1), Function1<Int, Any?> {
    /**
     * An index outside items throws rather than returning null.
     */
    override fun invoke(index: Int): Any? = key(items[index])
}
