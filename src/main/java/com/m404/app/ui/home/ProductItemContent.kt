/*
 * Draws the product at one list index as a HomeProductCard inside AnimatedListItem; a click
 * reports that product's slug.
 */
package com.m404.app.ui.home

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.m404.app.ui.components.AnimatedListItem
import com.m404.shared.model.HomeProductDto

internal class ProductItemContent(
    private val items: List<HomeProductDto>,
    private val onProductClick: (String) -> Unit,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, i: Int) {
        // Reading items[i] throws when i lies outside the list.
        val dto = items[i]
        AnimatedListItem(scope = scope, index = i) {
            HomeProductCard(product = dto, onClick = { onProductClick(dto.slug) })
        }
    }
}
