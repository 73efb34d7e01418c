/*
 * A content-type function that ignores its argument and always returns null.
 */
package com.m404.app.ui.vendor

private class DefaultContentTypeA : (Any) -> Any? {
    override fun invoke(it: Any): Any? = null
}
