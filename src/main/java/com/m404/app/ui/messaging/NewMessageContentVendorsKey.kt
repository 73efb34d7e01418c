/*
 * Turns an index into the key of the vendor item at that position.
 */
package com.m404.app.ui.messaging

private class NewMessageContentVendorsKey(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = key(items[index])
}
