/*
 * Looks up the category at an index and returns key applied to both.
 */
package com.m404.app.ui.home

import com.m404.shared.model.HomeCategoryDto

internal class CategoryItemKey(
    private val key: (Int, HomeCategoryDto) -> Any,
    private val items: List<HomeCategoryDto>,
) : (Int) -> Any {
    override fun invoke(i: Int): Any = key(i, items[i])
}
