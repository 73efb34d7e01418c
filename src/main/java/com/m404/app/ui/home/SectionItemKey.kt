/*
 * Returns key applied to an index and its element from items.
 */
package com.m404.app.ui.home

internal class SectionItemKey<T>(
    private val key: (Int, T) -> Any,
    private val items: List<T>,
) : (Int) -> Any {
    override fun invoke(i: Int): Any = key(i, items[i])
}
