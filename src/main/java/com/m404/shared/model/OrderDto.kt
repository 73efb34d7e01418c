package com.m404.shared.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Order returned by checkout and payment; payment_address stays null until one is generated.
 */
@Serializable
data class OrderDto(
    val id: String,
    @SerialName("order_number") val orderNumber: String,
    @SerialName("payment_address") val paymentAddress: String? = null,
)
