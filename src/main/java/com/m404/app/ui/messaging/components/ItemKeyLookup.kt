/*
 * Computes an index's key by passing the index and its item to key.
 */
package com.m404.app.ui.messaging.components

class ItemKeyLookup(
    private val key: (Int, Any?) -> Any,
    private val items: List<Any?>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(index, items[index])
}
