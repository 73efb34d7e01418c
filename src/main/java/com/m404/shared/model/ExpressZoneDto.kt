/*
 * Holds one express zone, a circle given by a center point and a radius in meters, with its
 * surcharges, schedules and optional pickup point, as a kotlinx-serializable record whose
 * snake_case JSON keys map to camelCase properties.
 */
package com.m404.shared.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Only id and name must be present when decoding. Any other missing key takes its default, so a
 * zone is active and has no pickup unless the data says otherwise.
 */
@Serializable
data class ExpressZoneDto(
    val id: String,
    val name: String,
    @SerialName("center_lat") val centerLat: Double = 0.0,
    @SerialName("center_lng") val centerLng: Double = 0.0,
    @SerialName("radius_meters") val radiusMeters: Int = 0,
    val surcharge: Double = 0.0,
    @SerialName("pickup_surcharge") val pickupSurcharge: Double = 0.0,
    @SerialName("is_active") val isActive: Boolean = true,
    @SerialName("products_count") val productsCount: Int = 0,
    val schedules: List<ExpressScheduleDto> = emptyList(),
    // Pickup
    @SerialName("supports_pickup") val supportsPickup: Boolean = false,
    @SerialName("pickup_lat") val pickupLat: Double? = null,
    @SerialName("pickup_lng") val pickupLng: Double? = null,
    @SerialName("pickup_window_hours") val pickupWindowHours: Int = 4,
    @SerialName("pickup_description") val pickupDescription: String? = null,
)
