/*
 * Describes a cart product that kotlinx.serialization reads and writes, with snake_case JSON keys
 * mapped to camelCase properties.
 */
package com.m404.shared.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Only id, slug and title must be present; a missing price, stock or flag decodes as zero or
 * false, and a missing image or shop decodes as null.
 */
@Serializable
data class CartProductDto(
    val id: String,
    val slug: String,
    val title: String,
    val price: Double = 0.0,
    val stock: Long = 0,
    @SerialName("is_digital") val isDigital: Boolean = false,
    @SerialName("primary_image_url") val primaryImageUrl: String? = null,
    @SerialName("thumbnail_url") val thumbnailUrl: String? = null,
    val shop: CartShopDto? = null,
)
