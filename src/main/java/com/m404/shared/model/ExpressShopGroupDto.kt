package com.m404.shared.model

import kotlinx.serialization.Serializable

/**
 * A group of items within an Express cart belonging to the same shop.
 */
@Serializable
data class ExpressShopGroupDto(
    val shop: CartShopDto,
    val items: List<ExpressCartItemDto> = emptyList(),
    val subtotal: Double = 0.0,
    val surcharges: Double = 0.0,
)
