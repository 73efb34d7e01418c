/*
 * Carries zone, surcharge and pickup data mapped from snake_case JSON keys.
 */
package com.m404.shared.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Only zoneId is required; absent fields fall back to their defaults.
 */
@Serializable
data class ExpressProductInfo(
    @SerialName("zone_id") val zoneId: String,
    val surcharge: Double = 0.0,
    @SerialName("zone_name") val zoneName: String? = null,
    @SerialName("supports_pickup") val supportsPickup: Boolean = false,
    @SerialName("pickup_description") val pickupDescription: String? = null
)
