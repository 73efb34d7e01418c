package com.m404.shared.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Pickup order status; every field has a default, so a missing list reads as no confirmations.
 */
@Serializable
data class PickupPaymentStatusResponse(
    val order: OrderDto? = null,
    @SerialName("pickup_confirmations") val pickupConfirmations: List<PickupConfirmationDto> = emptyList(),
    @SerialName("pickup_description") val pickupDescription: String? = null,
    @SerialName("pickup_lat") val pickupLat: Double? = null,
    @SerialName("pickup_lng") val pickupLng: Double? = null,
)
