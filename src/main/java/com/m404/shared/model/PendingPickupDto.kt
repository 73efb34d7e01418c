package com.m404.shared.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Pending pickup item.
 */
@Serializable
data class PendingPickupDto(
    val id: String,
    @SerialName("order_id") val orderId: String,
    @SerialName("order_number") val orderNumber: String,
    @SerialName("short_code") val shortCode: String,
    @SerialName("expires_at") val expiresAt: String,
    @SerialName("payment_method") val paymentMethod: String,
    val total: Double = 0.0,
    @SerialName("items_count") val itemsCount: Int = 0,
)
