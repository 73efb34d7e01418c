/*
 * Pairs a message id with its delivery time, both as strings under snake_case JSON keys.
 */
package com.m404.shared.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Neither field has a default, so decoding fails when either key is absent.
 */
@Serializable
data class DeliveryReceiptDto(
    @SerialName("message_id") val messageId: String,
    @SerialName("delivered_at") val deliveredAt: String,
)
