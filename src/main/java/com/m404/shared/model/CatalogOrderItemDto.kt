/*
 * Serializable data holder for one order item, carrying quantity, price, total, a product and an
 * optional variant.
 */
package com.m404.shared.model

import kotlinx.serialization.Serializable

/**
 * When decoded, a missing price or total becomes 0.0 and a missing variant becomes null; total is
 * stored as given and not computed from price and quantity.
 */
@Serializable
data class CatalogOrderItemDto(
    val id: Int,
    val quantity: Int,
    val price: Double = 0.0,
    val total: Double = 0.0,
    val product: CatalogOrderItemProductDto,
    val variant: CatalogCheckoutVariantDto? = null,
)
