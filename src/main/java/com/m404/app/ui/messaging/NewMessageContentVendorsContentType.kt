/*
 * Turns an index into the content type of the vendor item at that position.
 */
package com.m404.app.ui.messaging

private class NewMessageContentVendorsContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
