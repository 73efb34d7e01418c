/*
 * Delivery status and sent_at time; both are null when absent from JSON.
 */
package com.m404.shared.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class DigitalDeliveryDto(
    val status: String? = null,
    @SerialName("sent_at") val sentAt: String? = null
)
