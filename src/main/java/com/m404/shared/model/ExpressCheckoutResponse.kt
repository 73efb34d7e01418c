/*
 * Decodes an express checkout reply, mapping snake_case JSON keys onto Kotlin properties.
 */
package com.m404.shared.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Defaults let absent keys decode as false or null.
 */
@Serializable
data class ExpressCheckoutResponse(
    val success: Boolean = false,
    @SerialName("payment_method") val paymentMethod: String? = null,
    val order: OrderDto? = null,
    val error: String? = null,
    @SerialName("express_type") val expressType: String? = null,
)
