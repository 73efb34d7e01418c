/*
 * Gives null as the content type for any index present in items.
 */
package com.m404.app.ui.home

import com.m404.shared.model.HomeCategoryDto

internal class CategoryItemType(
    private val items: List<HomeCategoryDto>,
) : (Int) -> Any? {
    override fun invoke(i: Int): Any? = items[i].let { null }
}
