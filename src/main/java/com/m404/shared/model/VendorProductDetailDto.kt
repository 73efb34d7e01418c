/*
 * Holds one vendor product in full as a serializable record: core listing fields, several prices
 * (base, display, strikethrough, cost and tiers), stock, shipping and category data, and nested
 * lists of images, variants, attributes, combinations plus an optional digital file.
 */
package com.m404.shared.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class VendorProductDetailDto(
    val id: String,
    val title: String,
    val slug: String = "",
    val description: String = "",
    val price: Double = 0.0,
    @SerialName("pricing_mode") val pricingMode: String = "simple",
    @SerialName("display_price") val displayPrice: Double? = null,
    val stock: Int = 0,
    @SerialName("is_active") val isActive: Boolean = true,
    @SerialName("is_digital") val isDigital: Boolean = false,
    @SerialName("ships_from") val shipsFrom: String? = null,
    @SerialName("ships_to") val shipsTo: List<String> = emptyList(),
    @SerialName("weight_grams") val weightGrams: Int? = null,
    @SerialName("category_id") val categoryId: Int? = null,
    val images: List<ProductImageDto> = emptyList(),
    val variants: List<VendorVariantDto> = emptyList(),
    val attributes: List<VendorAttributeDto> = emptyList(),
    val combinations: List<VendorCombinationDto> = emptyList(),
    @SerialName("tier_type") val tierType: String? = null,
    @SerialName("price_tiers") val priceTiers: List<VendorPriceTierDto> = emptyList(),
    @SerialName("is_slow_delivery") val isSlowDelivery: Boolean = false,
    @SerialName("strikethrough_price") val strikethroughPrice: Double? = null,
    @SerialName("express_zone_ids") val expressZoneIds: List<String> = emptyList(),
    @SerialName("cost_price") val costPrice: Double? = null,
    @SerialName("digital_file") val digitalFile: DigitalFileDto? = null,
    @SerialName("created_at") val createdAt: String = "",
)
