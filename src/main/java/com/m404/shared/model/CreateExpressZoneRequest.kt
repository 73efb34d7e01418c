package com.m404.shared.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Create body for an express zone; the pickup fields may be left at their defaults.
 */
@Serializable
data class CreateExpressZoneRequest(
    val name: String,
    @SerialName("center_lat") val centerLat: Double,
    @SerialName("center_lng") val centerLng: Double,
    @SerialName("radius_meters") val radiusMeters: Int,
    val surcharge: Double,
    @SerialName("pickup_surcharge") val pickupSurcharge: Double = 0.0,
    @SerialName("is_active") val isActive: Boolean,
    @SerialName("supports_pickup") val supportsPickup: Boolean = false,
    @SerialName("pickup_lat") val pickupLat: Double? = null,
    @SerialName("pickup_lng") val pickupLng: Double? = null,
    @SerialName("pickup_window_hours") val pickupWindowHours: Int = 4,
    @SerialName("pickup_description") val pickupDescription: String? = null,
)
