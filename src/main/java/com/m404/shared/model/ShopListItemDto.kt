package com.m404.shared.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * One shop of the public shop list; decoding fails without slug.
 */
@Serializable
data class ShopListItemDto(
    val slug: String,
    val name: String = "",
    val description: String? = null,
    @SerialName("rating_avg") val ratingAvg: Double = 0.0,
    @SerialName("rating_count") val ratingCount: Int = 0,
    @SerialName("products_count") val productsCount: Int = 0,
)
