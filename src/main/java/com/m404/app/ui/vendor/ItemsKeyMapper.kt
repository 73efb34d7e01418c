/*
 * Turns an item-based key function into an index-based one by looking up items[index] first.
 */
package com.m404.app.ui.vendor

import kotlin.jvm.internal.Lambda

class ItemsKeyMapper(private val key: (item: Any?) -> Any?, private val items: List<*>) : Lambda<Any?>(1), (Int) -> Any? {
    override operator fun invoke(index: Int): Any? {
        return key.invoke(items.get(index))
    }
}
