package com.m404.shared.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Detailná karta produktu. Okrem základných polí obsahuje popis,
 * galériu obrázkov, varianty a SKU.
 */
@Serializable
data class CatalogProductDetailDto(
    val id: String,
    val slug: String,
    val title: String,
    val price: Double = 0.0,
    val stock: Int = 0,
    @SerialName("is_digital") val isDigital: Boolean = false,
    @SerialName("ships_from") val shipsFrom: String? = null,
    @SerialName("primary_image_url") val primaryImageUrl: String? = null,
    @SerialName("thumbnail_url") val thumbnailUrl: String? = null,
    val shop: CatalogShopSummaryDto? = null,
    val category: CatalogCategoryDto? = null,
    val description: String? = null,
    val images: List<CatalogImageDto> = emptyList(),
    val variants: List<CatalogVariantDto> = emptyList(),
    /** Režim tvorby ceny, predvolene `simple`. */
    @SerialName("pricing_mode") val pricingMode: String = "simple",
    val skus: List<CatalogSkuDto> = emptyList(),
    @SerialName("tier_type") val tierType: String? = null,
    @SerialName("price_tiers") val priceTiers: List<VendorPriceTierDto> = emptyList(),
)
