/*
 * Serializable cart grouping of one shop's summary items and subtotal.
 */
package com.m404.shared.model

import kotlinx.serialization.Serializable

/**
 * Missing items decode as an empty list and subtotal as 0.0.
 */
@Serializable
data class ShopGroupDto(
    val shop: CartShopDto,
    val items: List<CartSummaryItemDto> = emptyList(),
    val subtotal: Double = 0.0,
)
