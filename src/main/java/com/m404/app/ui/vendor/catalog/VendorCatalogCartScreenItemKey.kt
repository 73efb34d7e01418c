/*
 * Maps a list index to the key the given function computes for the item there.
 */
package com.m404.app.ui.vendor.catalog

internal class VendorCatalogCartScreenItemKey(
    private val key: (Any) -> Any,
    private val items: List<Any>,
) : (Int) -> Any {
    override operator fun invoke(index: Int): Any {
        return key(items[index])
    }
}
