/*
 * Describes one shop product for kotlinx serialization, mapping snake_case JSON keys onto Kotlin
 * properties through SerialName.
 */
package com.m404.shared.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Only id, slug and title must be present when decoding; absent fields take their defaults, and
 * both image URLs may be null.
 */
@Serializable
data class ShopProductDto(
    val id: String,
    val slug: String,
    val title: String,
    val price: Double = 0.0,
    val stock: Int = 0,
    @SerialName("is_digital") val isDigital: Boolean = false,
    @SerialName("primary_image_url") val primaryImageUrl: String? = null,
    @SerialName("thumbnail_url") val thumbnailUrl: String? = null,
)
