/*
 * Content-type function that ignores its item and always returns null.
 */
package com.m404.app.ui.messaging

private object NewMessageContentOnlineContactsDefaultContentType : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
