/*
 * Product details carried by an order item, decoded from JSON with kotlinx.serialization.
 */
package com.m404.shared.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Absent image or shop keys decode as null defaults.
 */
@Serializable
data class CatalogOrderItemProductDto(
    val id: String,
    val slug: String,
    val title: String,
    @SerialName("primary_image_url")
    val primaryImageUrl: String? = null,
    @SerialName("thumbnail_url")
    val thumbnailUrl: String? = null,
    val shop: CatalogShopSummaryDto? = null,
)
