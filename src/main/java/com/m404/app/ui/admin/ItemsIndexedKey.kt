/*
 * Adapts an index-and-item key function into an index-only lookup over items.
 */
package com.m404.app.ui.admin

@Suppress("FunctionNaming")
class ItemsIndexedKey(
    private val key: (Int, Any?) -> Any,
    private val items: List<Any?>
) : (Int) -> Any {
    override fun invoke(idx: Int): Any = key.invoke(idx, items[idx])
}
