/*
 * Turns an item-level key function into the index-based key lookup a lazy list expects.
 */
package com.m404.app.ui.messaging

class MixedListKeyLookup(
    private val key: (GalleryItem) -> Any?,
    private val items: List<GalleryItem>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = key(items[index])
}
