package com.m404.app.ui.products

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.m404.app.ui.products.components.ProductCard
import com.m404.shared.model.ExpressProductDto
import com.m404.shared.model.ProductSummaryDto

/**
 * Grid cell for one index. It draws a ProductCard and passes the product's slug to onProductClick
 * on click.
 */
internal class ProductGridItemContent(
    private val items: List<Any>,
    private val onProductClick: (String) -> Unit,
) : @Composable (LazyGridItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyGridItemScope, index: Int) {
        // index must be below items.size or this throws. An express product shows through its
        // summary; every other element of items must be a ProductSummaryDto, or this cast throws.
        val product = when (val item = items[index]) {
            is ExpressProductDto -> item.toProductSummary()
            else -> item as ProductSummaryDto
        }
        // The click callback is rebuilt when onProductClick or the product changes, so a reused
        // cell opens its own product's slug and not an earlier one.
        val onClick = remember(onProductClick, product) { { onProductClick(product.slug) } }
        ProductCard(product = product, onClick = onClick)
    }
}
