/*
 * Serializable result of a delivery confirmation; every field has a default, so absent JSON keys
 * decode as unsuccessful, zero released, no order.
 */
package com.m404.shared.model

import kotlinx.serialization.Serializable

@Serializable
data class ConfirmDeliveryResponse(
    val success: Boolean = false,
    val released: Int = 0,
    val message: String = "",
    val order: OrderDetailDto? = null,
    val error: String? = null,
)
