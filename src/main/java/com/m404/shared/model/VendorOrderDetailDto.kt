/*
 * Holds one vendor order's detail for kotlinx.serialization, mapping snake_case JSON keys onto
 * properties and nesting items, shipping, revenue, escrow and digital delivery data.
 */
package com.m404.shared.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Only id, orderNumber and status are required when decoding; any other absent key falls back to
 * null, false, an empty string or an empty list.
 */
@Serializable
data class VendorOrderDetailDto(
    val id: String,
    @SerialName("order_number") val orderNumber: String,
    val status: String,
    @SerialName("buyer_username") val buyerUsername: String? = null,
    @SerialName("created_at") val createdAt: String = "",
    val notes: String? = null,
    @SerialName("is_digital_order") val isDigitalOrder: Boolean = false,
    @SerialName("digital_delivery") val digitalDelivery: DigitalDeliveryDto? = null,
    val items: List<VendorOrderItemDto> = emptyList(),
    @SerialName("shipping_info") val shippingInfo: ShippingInfoDto? = null,
    @SerialName("revenue_summary") val revenueSummary: RevenueSummaryDto? = null,
    val escrow: VendorOrderEscrowDto? = null
)
