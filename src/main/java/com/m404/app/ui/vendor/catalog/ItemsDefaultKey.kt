/*
 * A singleton function that ignores its argument and always returns null.
 */
package com.m404.app.ui.vendor.catalog

internal object ItemsDefaultKey : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
