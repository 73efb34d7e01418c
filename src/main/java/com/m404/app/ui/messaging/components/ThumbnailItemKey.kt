package com.m404.app.ui.messaging.components

/**
 * Provides the key for each thumbnail item in the lazy list from its index and item.
 */
class ThumbnailItemKey(
    private val key: (Int, Any) -> Any,
    private val items: List<Any>,
) : (Int) -> Any {
    /**
     * Throws if index is outside items. The key gets both the index and the item.
     */
    override fun invoke(index: Int): Any = key(index, items[index])
}
