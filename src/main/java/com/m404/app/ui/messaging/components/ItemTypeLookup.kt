package com.m404.app.ui.messaging.components

// Every item shares the same (null) content type.
class ItemTypeLookup(
    private val items: List<Any?>,
) : (Int) -> Any? {
    /**
     * The item is read but never matched, so an out-of-range index still throws.
     */
    override fun invoke(index: Int): Any? = when (items[index]) {
        else -> null
    }
}
