/*
 * Maps a list index to the content type the given function returns for the item there.
 */
package com.m404.app.ui.vendor.catalog

internal class VendorCatalogCartScreenItemContentType(
    private val contentType: (Any) -> Any?,
    private val items: List<Any>,
) : (Int) -> Any? {
    override operator fun invoke(index: Int): Any? {
        return contentType(items[index])
    }
}
