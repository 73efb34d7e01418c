/*
 * Draws the category at one list index as a CategoryChip inside AnimatedListItem; a click reports
 * that category's slug.
 */
package com.m404.app.ui.home

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.m404.app.ui.components.AnimatedListItem
import com.m404.shared.model.HomeCategoryDto

internal class CategoryItemContent(
    private val items: List<HomeCategoryDto>,
    private val onCategoryClick: (String) -> Unit,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, i: Int) {
        // Reading items[i] throws when i lies outside the list.
        val dto = items[i]
        AnimatedListItem(scope = scope, index = i) {
            CategoryChip(category = dto, onClick = { onCategoryClick(dto.slug) })
        }
    }
}
