/*
 * Adapts an (index, item) key function to an index-only one, passing both the index and
 * items[index].
 */
package com.m404.app.ui.vendor

import kotlin.jvm.internal.Lambda

class ItemsIndexedKey(private val key: (index: Int, item: Any?) -> Any?, private val items: List<*>) : Lambda<Any?>(1), (Int) -> Any? {
    override operator fun invoke(index: Int): Any? {
        return key.invoke(index, items.get(index))
    }
}
