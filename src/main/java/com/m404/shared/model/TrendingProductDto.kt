/*
 * Serializable trending-product record; snake_case JSON keys map to properties, and absent fields
 * take defaults.
 */
package com.m404.shared.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class TrendingProductDto(
    val id: String,
    val slug: String,
    val title: String,
    val price: Double = 0.0,
    @SerialName("display_price") val displayPrice: Double? = null,
    @SerialName("pricing_mode") val pricingMode: String = "simple",
    @SerialName("primary_image_url") val primaryImageUrl: String? = null,
    @SerialName("thumbnail_url") val thumbnailUrl: String? = null,
    val shop: TrendingShopDto? = null,
) {
    /**
     * Only "variants" mode reads displayPrice, falling back to price when it is null; "simple" and
     * any other mode use price.
     */
    val effectivePrice: Double get() = if (pricingMode == "variants") displayPrice ?: price else price
}
