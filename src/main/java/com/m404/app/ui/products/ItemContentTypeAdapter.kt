/*
 * Lets an item-based content-type function answer index-based lookups; out-of-range indices throw.
 */
package com.m404.app.ui.products

class ItemContentTypeAdapter(
    private val contentType: Function1<Any?, Any?>,
    private val items: List<Any?>
) : Function1<Int, Any?> {
    override fun invoke(args: Int): Any? {
        return contentType.invoke(items[args])
    }
}
