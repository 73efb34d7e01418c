/*
 * Holds one cart summary line decoded from JSON, pairing a quantity with price, stock and
 * express-delivery details.
 */
package com.m404.shared.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Only id, quantity and product must appear in the JSON, and any missing key takes its default, so
 * an absent stock flag reads as enough stock.
 */
@Serializable
data class CartSummaryItemDto(
    val id: Int,
    val quantity: Int,
    val price: Double = 0.0,
    @SerialName("current_price")
    val currentPrice: Double = 0.0,
    @SerialName("has_price_changed")
    val hasPriceChanged: Boolean = false,
    @SerialName("line_total")
    val lineTotal: Double = 0.0,
    @SerialName("available_stock")
    val availableStock: Long = 0,
    @SerialName("has_enough_stock")
    val hasEnoughStock: Boolean = true,
    val product: CartProductDto,
    val variant: CartVariantDetailDto? = null,
    @SerialName("is_express")
    val isExpress: Boolean = false,
    @SerialName("express_surcharge")
    val expressSurcharge: Double? = null
)
