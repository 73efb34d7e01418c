/*
 * Maps an index to contentType(items[index]); index 2 gives contentType(items[2]).
 */
package com.m404.app.ui.messaging.components

class ProductItemContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        return contentType(items[index])
    }
}
