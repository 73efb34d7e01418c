/*
 * Models a product decoded from JSON; id, slug and title are required, while absent price or image
 * URL keys decode as 0.0 or null.
 */
package com.m404.shared.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class HomeProductDto(
    val id: String,
    val slug: String,
    val title: String,
    val price: Double = 0.0,
    @SerialName("primary_image_url") val primaryImageUrl: String? = null,
    @SerialName("thumbnail_url") val thumbnailUrl: String? = null,
)
