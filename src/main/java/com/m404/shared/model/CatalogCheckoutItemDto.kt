/*
 * Describes one checkout line item, decoded and encoded as JSON with kotlinx.serialization.
 */
package com.m404.shared.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * If price or item_total is missing, it decodes as 0.0, and a missing variant decodes as null.
 */
@Serializable
data class CatalogCheckoutItemDto(
    val id: Int,
    val quantity: Int,
    val price: Double = 0.0,
    @SerialName("item_total") val itemTotal: Double = 0.0,
    val product: CatalogCheckoutProductDto,
    val variant: CatalogCheckoutVariantDto? = null,
)
