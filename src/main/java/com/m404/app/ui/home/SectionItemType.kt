/*
 * Returns null for every index within items, whatever the element type T.
 */
package com.m404.app.ui.home

internal class SectionItemType<T>(
    private val items: List<T>,
) : (Int) -> Any? {
    override fun invoke(i: Int): Any? = items[i].let { null }
}
