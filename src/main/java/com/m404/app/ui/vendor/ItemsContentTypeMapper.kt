/*
 * Adapts an item-based content-type function to an index-based one by looking up items[index]
 * first.
 */
package com.m404.app.ui.vendor

import kotlin.jvm.internal.Lambda

class ItemsContentTypeMapper(private val contentType: (item: Any?) -> Any?, private val items: List<*>) : Lambda<Any?>(1), (Int) -> Any? {
    override operator fun invoke(index: Int): Any? {
        return contentType.invoke(items.get(index))
    }
}
