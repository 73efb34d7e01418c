/*
 * Index-based key that always returns null, though the lookup still throws on an out-of-range
 * index.
 */
package com.m404.app.ui.vendor

import kotlin.jvm.internal.Lambda

class ItemsIndexedNullKey(private val items: List<*>) : Lambda<Any?>(1), (Int) -> Any? {
    override operator fun invoke(index: Int): Any? {
        items.get(index)
        return null
    }
}
