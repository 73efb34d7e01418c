/*
 * Maps an index to key(items[index]); index 0 gives key(items[0]).
 */
package com.m404.app.ui.messaging.components

class ProductItemKey(private val key: (Any?) -> Any, private val items: List<Any?>) : (Int) -> Any {
    override fun invoke(index: Int): Any {
        return key(items[index])
    }
}
