/*
 * Gives every index a null content type, after reading its item.
 */
package com.m404.app.ui.vendor

private class LedgerItemsContentType(
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = items.get(index).let { null }
}
