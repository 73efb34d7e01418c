package com.m404.app.ui.vendor.catalog

// Default content type for the shop list items: none.
internal object NullContentType : (Any?) -> Nothing? {
    /**
     * A null type for every item makes all rows share one type.
     */
    override fun invoke(item: Any?): Nothing? = null
}
