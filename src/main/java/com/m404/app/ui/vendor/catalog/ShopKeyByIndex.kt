/*
 * Turns an item-keyed key function into an index-keyed one by looking up items[index].
 */
package com.m404.app.ui.vendor.catalog

internal class ShopKeyByIndex(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        return key(items[index])
    }
}
