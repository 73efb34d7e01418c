/*
 * Adapts an item-based content-type function to index lookup by reading items[index] first;
 * out-of-range indices throw.
 */
package com.m404.app.ui.vendor.catalog

internal class ShopContentTypeByIndex(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        return contentType(items[index])
    }
}
