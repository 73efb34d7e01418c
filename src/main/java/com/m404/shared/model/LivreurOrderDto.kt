package com.m404.shared.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

// ─────────────────────────────────────────────────────────────────────
// Data classes
// ─────────────────────────────────────────────────────────────────────

@Serializable
data class LivreurOrderDto(
    val id: String,
    @SerialName("reference_id") val referenceId: String? = null,
    @SerialName("payment_method") val paymentMethod: String = "crypto",
    @SerialName("grand_total") val grandTotal: Double = 0.0,
    @SerialName("items_subtotal") val itemsSubtotal: Double = 0.0,
    @SerialName("delivery_fee") val deliveryFee: Double = 0.0,
    @SerialName("delivery_lat") val deliveryLat: Double? = null,
    @SerialName("delivery_lng") val deliveryLng: Double? = null,
    @SerialName("delivery_instructions") val deliveryInstructions: String? = null,
    val items: List<LivreurOrderItemDto> = emptyList()
)
