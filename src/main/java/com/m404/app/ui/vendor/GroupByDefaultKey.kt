package com.m404.app.ui.vendor

// Default content type: none for every item.
object GroupByDefaultKey : (Any?) -> Any? {
    /**
     * Returns null for every item, null included.
     */
    override fun invoke(item: Any?): Nothing?  = null
}
