/*
 * Turns an index into the content type of the search-result item at that position.
 */
package com.m404.app.ui.messaging

private class NewMessageContentSearchResultsContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
