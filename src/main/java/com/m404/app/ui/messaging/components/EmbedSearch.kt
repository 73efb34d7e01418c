/*
 * Runs a product search and then a shop search for the same query, one after the other, and
 * publishes the capped results into two Compose states at the end.
 */
package com.m404.app.ui.messaging.components

import androidx.compose.runtime.MutableState

import com.m404.app.data.api.ProductApi
import com.m404.shared.api.ShopApi
import com.m404.shared.model.ProductSummaryDto
import com.m404.shared.model.ShopListItemDto

// Recherche combinee produits et boutiques pour l'EmbedPicker.
internal suspend fun searchEmbeds(
    productApi: ProductApi,
    shopApi: ShopApi,
    q: String,
    products: MutableState<List<ProductSummaryDto>>,
    shops: MutableState<List<ShopListItemDto>>,
) {
    val newProds = mutableListOf<ProductSummaryDto>()
    val newShops = mutableListOf<ShopListItemDto>()

    val prodResult = productApi.search(query = q)
    if (prodResult.isSuccess) {
        val items = prodResult.getOrThrow().products.data
        // Only the first 8 products are kept: with 20 results, indices 0 to 7 are added and the
        // rest are skipped.
        for (index in 0 until items.size) {
            if (index < 8) newProds.add(items[index])
        }
    }

    val shopResult = shopApi.getShops(search = q)
    if (shopResult.isSuccess) {
        val items = shopResult.getOrThrow().shops.data
        for (index in 0 until items.size) {
            if (index < 6) newShops.add(items[index])
        }
    }

    // Both states are set only after both calls finish, and together. A failed call publishes an
    // empty list rather than keeping the old results.
    products.value = newProds
    shops.value = newShops
}
