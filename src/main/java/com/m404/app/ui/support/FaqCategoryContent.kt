/*
 * Renders one FAQ category as a lazy list item by handing its name and items to
 * FaqCategorySection; the scope argument plays no part.
 */
package com.m404.app.ui.support

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.m404.shared.model.FaqItemDto

class FaqCategoryContent(
    private val category: String,
    private val faqItems: List<FaqItemDto>,
) : @Composable (LazyItemScope) -> Unit
{
    @Composable
    override fun invoke(scope: LazyItemScope) {
        FaqCategorySection(
            category = this.category,
            items = this.faqItems,
        )
    }
}
