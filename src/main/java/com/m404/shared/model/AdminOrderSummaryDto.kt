package com.m404.shared.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Order summary row used by the admin order listings.
 */
@Serializable
data class AdminOrderSummaryDto(
    val id: String,
    @SerialName("order_number") val orderNumber: String,
    @SerialName("buyer_username") val buyerUsername: String = "-",
    @SerialName("buyer_id") val buyerId: String? = null,
    val total: Double = 0.0,
    val currency: String = "",
    @SerialName("crypto_amount") val cryptoAmount: Double? = null,
    val status: String = "",
    @SerialName("is_express") val isExpress: Boolean = false,
    @SerialName("created_at") val createdAt: String? = null,
    @SerialName("paid_at") val paidAt: String? = null
)
