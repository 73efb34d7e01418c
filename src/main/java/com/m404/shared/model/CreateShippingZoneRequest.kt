package com.m404.shared.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Create body for a standard shipping zone; every field is sent.
 */
@Serializable
data class CreateShippingZoneRequest(
    val name: String,
    val countries: List<String>,
    val rate: Double,
    @SerialName("is_active") val isActive: Boolean,
    @SerialName("supports_pickup") val supportsPickup: Boolean,
    @SerialName("pickup_lat") val pickupLat: Double?,
    @SerialName("pickup_lng") val pickupLng: Double?,
    @SerialName("pickup_window_hours") val pickupWindowHours: Int,
)
