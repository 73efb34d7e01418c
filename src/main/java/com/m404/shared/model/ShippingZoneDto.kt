package com.m404.shared.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Standard shipping zone of a vendor; only id and name are required.
 */
@Serializable
data class ShippingZoneDto(
    val id: String,
    val name: String,
    val countries: List<String> = emptyList(),
    val rate: Double = 0.0,
    @SerialName("is_active") val isActive: Boolean = true,
    @SerialName("supports_pickup") val supportsPickup: Boolean = false,
    @SerialName("pickup_lat") val pickupLat: Double? = null,
    @SerialName("pickup_lng") val pickupLng: Double? = null,
    @SerialName("pickup_window_hours") val pickupWindowHours: Int = 4,
)
