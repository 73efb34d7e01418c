package com.m404.app.ui.vendor

// Maps a lazy list index to the content type of the item at that index.
class CurrencyContentType<T>(
        private val contentType: (T) -> Any?,
        private val items: List<T>
) : (Int) -> Any? {
    /**
     * Throws if index is outside items; a null content type is allowed.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
