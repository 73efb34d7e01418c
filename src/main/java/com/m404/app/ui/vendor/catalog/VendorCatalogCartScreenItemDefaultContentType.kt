/*
 * Content-type function that returns null for every item, so all items share one type.
 */
package com.m404.app.ui.vendor.catalog

internal object VendorCatalogCartScreenItemDefaultContentType : (Any) -> Nothing? {
    override operator fun invoke(it: Any): Nothing? {
        return null
    }
}
