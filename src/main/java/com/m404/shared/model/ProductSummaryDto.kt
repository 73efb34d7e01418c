/*
 * Holds one product's summary decoded from snake_case JSON by kotlinx.serialization, with its shop
 * and optional category nested, and chooses the price to show based on its pricing mode.
 */
package com.m404.shared.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every field except id, slug, title and shop has a default, so JSON that omits them still
 * decodes.
 */
@Serializable
data class ProductSummaryDto(
    val id: String,
    val slug: String,
    val title: String,
    val price: Double = 0.0,
    @SerialName("pricing_mode") val pricingMode: String = "simple",
    @SerialName("display_price") val displayPrice: Double? = null,
    @SerialName("price_label") val priceLabel: String? = null,
    val stock: Int = 0,
    @SerialName("is_digital") val isDigital: Boolean = false,
    @SerialName("ships_from") val shipsFrom: String? = null,
    @SerialName("primary_image_url") val primaryImageUrl: String? = null,
    @SerialName("thumbnail_url") val thumbnailUrl: String? = null,
    val shop: ShopSummaryDto,
    val category: CategorySummaryDto? = null,
    @SerialName("is_slow_delivery") val isSlowDelivery: Boolean = false,
    @SerialName("strikethrough_price") val strikethroughPrice: Double? = null,
    @SerialName("is_featured") val isFeatured: Boolean = false,
    @SerialName("created_at") val createdAt: String? = null,
) {
    /** Resolves the displayed price based on pricing mode. */
    fun getEffectivePrice(): Double = if (pricingMode == "variants" && displayPrice != null) {
        // For example, pricing_mode "variants" with display_price 12.5 and price 10.0 returns
        // 12.5.
        displayPrice
    } else {
        // Any other mode, or a null display_price, falls back to price.
        price
    }
}
