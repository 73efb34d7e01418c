/*
 * Lets an item key function be called with an index into the captured list.
 */
package com.m404.app.ui.products

class ItemKeyAdapter(
    private val key: Function1<Any?, Any>,
    private val items: List<Any?>
) : Function1<Int, Any> {
    override fun invoke(args: Int): Any {
        return key.invoke(items[args])
    }
}
