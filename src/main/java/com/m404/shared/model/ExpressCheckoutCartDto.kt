package com.m404.shared.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Cart totals for express checkout, including surcharges.
 */
@Serializable
data class ExpressCheckoutCartDto(
    val subtotal: Double = 0.0,
    @SerialName("total_surcharges")
    val totalSurcharges: Double = 0.0,
    @SerialName("grand_total")
    val grandTotal: Double = 0.0,
    @SerialName("total_items")
    val totalItems: Int = 0,
    @SerialName("delivery_lat")
    val deliveryLat: Double? = null,
    @SerialName("delivery_lng")
    val deliveryLng: Double? = null,
    @SerialName("delivery_instructions")
    val deliveryInstructions: String? = null,
)
