/*
 * Renders the grid cell at a given index as a CatalogProductCard for the product at that position
 * in items.
 */
package com.m404.app.ui.vendor.catalog

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.m404.shared.model.CatalogProductSummaryDto

internal class ProductGridItemContent(
    val items: List<CatalogProductSummaryDto>,
    val onProductClick: (String) -> Unit,
) : @Composable (LazyGridItemScope, Int) -> Unit {
    @Composable
    override fun invoke(
        scope: LazyGridItemScope,
        index: Int,
    ) {
        // items[index] throws IndexOutOfBoundsException if the index is outside the list.
        val product = items[index]
        // remember is keyed on both the callback and the product, so one ProductClickAction is
        // reused across recompositions and rebuilt only when either key changes.
        CatalogProductCard(
            product = product,
            onClick =
                remember(onProductClick, product) {
                    ProductClickAction(onProductClick, product)
                },
        )
    }
}
