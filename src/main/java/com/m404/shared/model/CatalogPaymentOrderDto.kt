/*
 * Models a payment order for kotlinx.serialization, mapping snake_case keys to camelCase
 * properties; only id must be present.
 */
package com.m404.shared.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Missing keys take their defaults: empty status and currency, zero total, and null for the
 * optional strings.
 */
@Serializable
data class CatalogPaymentOrderDto(
    val id: String,
    @SerialName("order_number") val orderNumber: String? = null,
    val status: String = "",
    val currency: String = "",
    val total: Double = 0.0,
    @SerialName("crypto_amount") val cryptoAmount: String? = null,
    @SerialName("payment_address") val paymentAddress: String? = null,
    @SerialName("expires_at") val expiresAt: String? = null,
    @SerialName("created_at") val createdAt: String? = null
)
