/*
 * Shows one fixed product as a HomeProductCard; a click calls onProductClick with that product's
 * slug, not the whole object.
 */
package com.m404.app.ui.home

import androidx.compose.runtime.Composable
import com.m404.shared.model.HomeProductDto

internal class ProductCardContent(
    private val product: HomeProductDto,
    private val onProductClick: (String) -> Unit,
) {
    @Composable
    operator fun invoke() {
        HomeProductCard(
            product = product,
            onClick = { onProductClick(product.slug) },
        )
    }
}
