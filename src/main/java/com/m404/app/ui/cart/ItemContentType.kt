package com.m404.app.ui.cart

/**
 * itemsIndexed content-type slot: no content type is set.
 */
private class ItemContentType(
    private val items: List<Any>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        // Still reads the element, so an out-of-range index throws; the content type is always
        // null.
        items[index]
        return null
    }
}
