package com.m404.shared.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * A resolved product, shop or channel embed; every field has a default.
 */
@Serializable
data class EmbedData(
    @SerialName("embed_type") val embedType: String = "",
    @SerialName("entity_slug") val entitySlug: String? = null,
    val title: String? = null,
    @SerialName("image_url") val imageUrl: String? = null,
    @SerialName("price_label") val priceLabel: String? = null,
)
