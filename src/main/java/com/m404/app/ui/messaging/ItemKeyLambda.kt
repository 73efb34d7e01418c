package com.m404.app.ui.messaging

/**
 * Builds each key by passing the index and its item to key.
 */
private class ItemKeyLambda(private val key: (Int, GalleryItem) -> Any, private val items: List<GalleryItem>) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(index, items[index])
}
