package com.m404.app.ui.products

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import com.m404.app.ui.products.components.ProductCard
import com.m404.shared.model.ExpressProductDto

internal class ProductGridItemContent(
    private val items: List<ExpressProductDto>,
    private val onProductClick: (ExpressProductDto) -> Unit,
) : @Composable (LazyGridItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyGridItemScope, index: Int) {
        // index must be below items.size or this throws; the click lambda captures the product,
        // not the index.
        val product = items[index]
        ProductCard(
            product = product.toProductSummary(),
            onClick = { onProductClick(product) },
        )
    }
}
