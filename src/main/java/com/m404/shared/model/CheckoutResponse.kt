/*
 * Checkout outcome: success flag, optional order, error text and validation messages.
 */
package com.m404.shared.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every field has a default, so JSON with absent keys still decodes.
 */
@Serializable
data class CheckoutResponse(
    val success: Boolean = false,
    val order: OrderDto? = null,
    val error: String? = null,
    @SerialName("validation_errors")
    val validationErrors: List<String>? = null
)
