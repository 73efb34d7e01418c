/*
 * Serializable cart line joining a product, an optional variant, a quantity and prices, with
 * itemTotal mapped from the "item_total" key.
 */
package com.m404.shared.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * A missing price or item_total decodes as 0.0, and a missing variant decodes as null.
 */
@Serializable
public data class CatalogCartItemDto(
    val id: Int,
    val quantity: Int,
    val price: Double = 0.0,
    @SerialName("item_total") val itemTotal: Double = 0.0,
    val product: CatalogCartProductDto,
    val variant: CatalogCartVariantDto? = null,
)
