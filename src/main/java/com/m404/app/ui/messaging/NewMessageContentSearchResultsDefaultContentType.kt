/*
 * Content-type function that ignores its item and always returns null.
 */
package com.m404.app.ui.messaging

private object NewMessageContentSearchResultsDefaultContentType : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
