package com.m404.shared.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Compact product view. */
@Serializable
data class CatalogProductSummaryDto(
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
)
