/*
 * Holds one catalog product as a cart sees it, decoded by kotlinx.serialization, with snake_case
 * JSON keys mapped to camelCase properties.
 */
package com.m404.shared.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Input lacking id, slug or title fails to decode, while missing price, stock, flags, images or
 * shop fall back to the defaults.
 */
@Serializable
data class CatalogCartProductDto(
    val id: String,
    val slug: String,
    val title: String,
    val price: Double = 0.0,
    val stock: Int = 0,
    @SerialName("is_digital") val isDigital: Boolean = false,
    @SerialName("primary_image_url") val primaryImageUrl: String? = null,
    @SerialName("thumbnail_url") val thumbnailUrl: String? = null,
    val shop: CatalogShopSummaryDto? = null
)
