/*
 * Turns an index into a key by calling key with index and items[index].
 */
package com.m404.app.ui.messaging

class ItemsIndexedLambda(
    private val key: Function2<Int, Any?, Any>,
    private val items: List<Any?>,
) : Function1<Int, Any?> {
    override operator fun invoke(index: Int): Any? {
        return key(index, items.get(index))
    }
}
