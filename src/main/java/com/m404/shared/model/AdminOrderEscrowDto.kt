package com.m404.shared.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

// ── Admin Order Escrow ──────────────────────────────────────────────
@Serializable
data class AdminOrderEscrowDto(
    val id: String,
    @SerialName("shop_name") val shopName: String = "-",
    val amount: Double = 0.0,
    val currency: String = "",
    @SerialName("vendor_amount") val vendorAmount: Double = 0.0,
    @SerialName("commission_amount") val commissionAmount: Double = 0.0,
    val status: String = "",
    @SerialName("auto_release_at") val autoReleaseAt: String? = null,
    @SerialName("has_dispute") val hasDispute: Boolean = false,
    @SerialName("dispute_id") val disputeId: String? = null
)
