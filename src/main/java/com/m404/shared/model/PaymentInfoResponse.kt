/*
 * Pairs an order with remaining_seconds and is_expired, which default to 0.0 and false when their
 * JSON keys are missing.
 */
package com.m404.shared.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class PaymentInfoResponse(
    val order: OrderDto,
    @SerialName("remaining_seconds") val remainingSeconds: Double = 0.0,
    @SerialName("is_expired") val isExpired: Boolean = false
)
