/*
 * Carries a product's identity and optional image URLs as serializable checkout data.
 */
package com.m404.shared.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Missing image URL keys decode as null.
 */
@Serializable
data class CatalogCheckoutProductDto(
    val id: String,
    val slug: String,
    val title: String,
    @SerialName("primary_image_url")
    val primaryImageUrl: String? = null,
    @SerialName("thumbnail_url")
    val thumbnailUrl: String? = null
)
