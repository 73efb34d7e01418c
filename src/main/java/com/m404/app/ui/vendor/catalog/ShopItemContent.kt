/*
 * Draws the shop at a list index as a ShopCard and, on click, passes that shop's slug to
 * onShopClick; the index must lie within items.
 */
package com.m404.app.ui.vendor.catalog

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.m404.shared.model.CatalogShopDto

internal class ShopItemContent(
    private val items: List<CatalogShopDto>,
    private val onShopClick: (String) -> Unit,
) {
    @Composable
    fun LazyItemScope.Content(index: Int) {
        val shop = items[index]
        ShopCard(
            shop = shop,
            onClick = { onShopClick(shop.slug) },
        )
    }
}
