package com.m404.shared.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Order returned by checkout and payment; payment_address stays null until one is generated.
 * crypto_amount is the total in the order's currency, what the payment screen asks to send.
 */
@Serializable
data class OrderDto(
    val id: String,
    @SerialName("order_number") val orderNumber: String,
    @SerialName("payment_address") val paymentAddress: String? = null,
    val total: Double = 0.0,
    val currency: String = "",
    @SerialName("crypto_amount") val cryptoAmount: Double? = null,
)
