/*
 * Serializable cart payload holding line items, a total and an item count.
 */
package com.m404.shared.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every field has a default, so missing JSON keys decode to an empty cart.
 */
@Serializable
data class CartResponse(
    val items: List<CartItemDto> = emptyList(),
    val total: Double = 0.0,
    @SerialName("item_count")
    val itemCount: Int = 0
)
