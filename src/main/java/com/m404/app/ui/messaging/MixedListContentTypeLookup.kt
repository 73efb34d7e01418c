/*
 * Adapts an item-level content-type function to the index-based lookup a lazy list expects.
 */
package com.m404.app.ui.messaging

class MixedListContentTypeLookup(
    private val contentType: (GalleryItem) -> Any?,
    private val items: List<GalleryItem>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
