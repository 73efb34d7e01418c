/*
 * Models a vendor's product listing for JSON decoding and picks which price to show from its
 * pricing mode.
 */
package com.m404.shared.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Fields other than id and title have defaults, so payloads missing them still decode.
 */
@Serializable
data class VendorProductSummaryDto(
    val id: String,
    val title: String,
    val slug: String = "",
    val price: Double = 0.0,
    @SerialName("pricing_mode") val pricingMode: String = "simple", // simple | variants
    @SerialName("display_price") val displayPrice: Double? = null,
    val stock: Int = 0,
    @SerialName("is_active") val isActive: Boolean = true,
    @SerialName("is_digital") val isDigital: Boolean = false,
    @SerialName("ships_from") val shipsFrom: String? = null,
    val category: CategorySummaryDto? = null,
    @SerialName("primary_image_url") val primaryImageUrl: String? = null,
    @SerialName("thumbnail_url") val thumbnailUrl: String? = null,
    @SerialName("is_slow_delivery") val isSlowDelivery: Boolean = false,
    @SerialName("strikethrough_price") val strikethroughPrice: Double? = null,
    @SerialName("express_zone_count") val expressZoneCount: Int = 0,
    @SerialName("created_at") val createdAt: String = "",
) {
    /**
     * "variants" uses displayPrice, or 0.0 when that is null; any other mode uses price, so price
     * 10.0 with displayPrice null gives 0.0 only in variants mode.
     */
    val effectivePrice: Double
        get() = if (pricingMode == "variants") displayPrice ?: 0.0 else price

    /**
     * Uses the same exact, case-sensitive match as effectivePrice.
     */
    val hasVariants: Boolean get() = pricingMode == "variants"
}
