/*
 * Content-type function that ignores its argument and returns null for every item.
 */
package com.m404.app.ui.messaging

internal object ThemesRowNoContentType : (Any) -> Any? {
    override fun invoke(@Suppress("UNUSED_PARAMETER") item: Any): Nothing? = null
}
