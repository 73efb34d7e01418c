package com.m404.shared.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Vendor-scoped summary of an order.
 */
@Serializable
data class VendorOrderSummaryDto(
    val id: String,
    @SerialName("order_number") val orderNumber: String,
    val status: String,
    @SerialName("buyer_username") val buyerUsername: String? = null,
    @SerialName("created_at") val createdAt: String = "",
    @SerialName("items_total") val itemsTotal: Double = 0.0,
    @SerialName("item_count") val itemCount: Int = 0,
    @SerialName("items_to_ship") val itemsToShip: Int = 0,
    @SerialName("all_shipped") val allShipped: Boolean = false,
    @SerialName("is_digital_order") val isDigitalOrder: Boolean = false,
)
