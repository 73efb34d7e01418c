package com.m404.app.ui.vendor

// Maps a lazy list index to the key of the item at that index.
class CurrencyKey<T>(
        private val key: (T) -> Any,
        private val items: List<T>
) : (Int) -> Any {
    /**
     * Throws if index is outside items; key must return a distinct value per item, since lazy list
     * keys must be unique.
     */
    override fun invoke(index: Int): Any = key(items[index])
}
