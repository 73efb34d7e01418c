/*
 * Turns an (index, item) key function into an index-only lookup over items.
 */
package com.m404.app.ui.vendor

internal class ItemKeyLambda(
    private val key: (Int, Any?) -> Any,
    private val items: List<Any?>
) : (Int) -> Any {
    override operator fun invoke(index: Int): Any = key(index, items[index])
}
