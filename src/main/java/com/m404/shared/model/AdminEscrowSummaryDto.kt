/*
 * Holds one escrow record for admin screens, decoded from JSON by kotlinx.serialization. When a
 * key is absent, each property takes its default: display names become "-", currency and status
 * become empty, amounts become 0.0, flags become false, and ids and timestamps become null.
 */
package com.m404.shared.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class AdminEscrowSummaryDto(
    val id: String,
    @SerialName("order_id") val orderId: String,
    @SerialName("order_number") val orderNumber: String = "-",
    @SerialName("shop_name") val shopName: String = "-",
    @SerialName("shop_id") val shopId: String? = null,
    @SerialName("buyer_username") val buyerUsername: String = "-",
    @SerialName("buyer_id") val buyerId: String? = null,
    val amount: Double = 0.0,
    val currency: String = "",
    @SerialName("vendor_amount") val vendorAmount: Double = 0.0,
    @SerialName("commission_rate") val commissionRate: Double = 0.0,
    @SerialName("commission_amount") val commissionAmount: Double = 0.0,
    val status: String = "",
    @SerialName("is_express") val isExpress: Boolean = false,
    @SerialName("tracking_added_at") val trackingAddedAt: String? = null,
    @SerialName("auto_release_at") val autoReleaseAt: String? = null,
    @SerialName("released_at") val releasedAt: String? = null,
    @SerialName("has_dispute") val hasDispute: Boolean = false,
    @SerialName("dispute_id") val disputeId: String? = null,
    @SerialName("created_at") val createdAt: String? = null
)
