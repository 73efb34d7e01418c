package com.m404.app.ui.messaging

/**
 * Gives a null content type for every valid index of items.
 */
private class ItemContentTypeLambda(private val items: List<GalleryItem>) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        items[index]
        return null
    }
}
