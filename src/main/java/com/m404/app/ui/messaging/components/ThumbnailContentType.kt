package com.m404.app.ui.messaging.components

/**
 * Provides the content type for each thumbnail item in the lazy list; always null.
 */
class ThumbnailContentType(
    private val items: List<Any>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        // The index is still checked against items before null is returned for every item.
        items[index]
        return null
    }
}
