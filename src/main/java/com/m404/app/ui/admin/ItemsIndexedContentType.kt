/*
 * Maps an item index to a null content type, throwing for indexes outside items.
 */
package com.m404.app.ui.admin

@Suppress("FunctionNaming")
class ItemsIndexedContentType(
    private val items: List<Any?>
) : (Int) -> Any? {
    override fun invoke(idx: Int): Any? {
        items[idx]
        return null
    }
}
