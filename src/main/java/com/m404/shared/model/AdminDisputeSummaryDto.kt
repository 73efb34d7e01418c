package com.m404.shared.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Admin dispute summary item.
 */
@Serializable
data class AdminDisputeSummaryDto(
    val id: String,
    @SerialName("escrow_id")
    val escrowId: String = "",
    @SerialName("order_number")
    val orderNumber: String = "-",
    @SerialName("buyer_username")
    val buyerUsername: String = "-",
    @SerialName("shop_name")
    val shopName: String = "-",
    val reason: String = "",
    @SerialName("reason_label")
    val reasonLabel: String = "",
    val amount: Double = 0.0,
    val currency: String = "",
    val status: String = "",
    @SerialName("status_label")
    val statusLabel: String = "",
    @SerialName("created_at")
    val createdAt: String? = null
)
