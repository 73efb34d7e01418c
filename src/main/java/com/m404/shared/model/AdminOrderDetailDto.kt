/*
 * Carries one order's detail for an admin view as decoded by kotlinx.serialization, mapping
 * snake_case JSON keys onto Kotlin properties. Only id and order_number have no default.
 */
package com.m404.shared.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * A missing key takes its default: buyer_username reads "-", money fields read 0.0, and crypto,
 * payment and timestamp fields stay null. Timestamps stay unparsed strings.
 */
@Serializable
data class AdminOrderDetailDto(
    val id: String,
    @SerialName("order_number") val orderNumber: String,
    @SerialName("buyer_username") val buyerUsername: String = "-",
    @SerialName("buyer_id") val buyerId: String? = null,
    val status: String = "",
    val subtotal: Double = 0.0,
    @SerialName("commission_rate") val commissionRate: Double = 0.0,
    @SerialName("commission_amount") val commissionAmount: Double = 0.0,
    val total: Double = 0.0,
    val currency: String = "",
    @SerialName("crypto_amount") val cryptoAmount: Double? = null,
    @SerialName("crypto_rate") val cryptoRate: Double? = null,
    @SerialName("discount_amount") val discountAmount: Double = 0.0,
    @SerialName("shipping_total") val shippingTotal: Double = 0.0,
    @SerialName("is_express") val isExpress: Boolean = false,
    @SerialName("payment_method") val paymentMethod: String? = null,
    @SerialName("paid_at") val paidAt: String? = null,
    @SerialName("created_at") val createdAt: String? = null,
)
