package com.m404.shared.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Nested zone info as it appears in API responses. Snake-case JSON keys are mapped
 * via [SerialName].
 */
@Serializable
data class ExpressZoneInfoDto(
    @SerialName("zone_id") val zoneId: String? = null,
    val surcharge: Double = 0.0,
    @SerialName("zone_name") val zoneName: String? = null,
    @SerialName("supports_pickup") val supportsPickup: Boolean = false,
    @SerialName("pickup_description") val pickupDescription: String? = null,
    @SerialName("pickup_lat") val pickupLat: Double? = null,
    @SerialName("pickup_lng") val pickupLng: Double? = null,
)
