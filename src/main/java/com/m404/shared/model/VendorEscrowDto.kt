/*
 * Holds one vendor escrow record for kotlinx.serialization, with @SerialName mapping snake_case
 * JSON keys onto camelCase properties; amounts and timestamps stay as the raw doubles and strings
 * received, with no parsing or checks.
 */
package com.m404.shared.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Only id and orderId lack defaults, so JSON missing any other key still decodes, falling back to
 * null, 0.0 or an empty string.
 */
@Serializable
data class VendorEscrowDto(
    val id: String,
    @SerialName("order_id") val orderId: String,
    @SerialName("order_number") val orderNumber: String? = null,
    @SerialName("buyer_username") val buyerUsername: String? = null,
    val amount: Double = 0.0,
    val currency: String = "",
    @SerialName("vendor_amount") val vendorAmount: Double = 0.0,
    @SerialName("commission_rate") val commissionRate: Double = 0.0,
    @SerialName("commission_amount") val commissionAmount: Double = 0.0,
    val status: String = "",
    @SerialName("tracking_added_at") val trackingAddedAt: String? = null,
    @SerialName("auto_release_at") val autoReleaseAt: String? = null,
    @SerialName("released_at") val releasedAt: String? = null,
    @SerialName("created_at") val createdAt: String = ""
)
