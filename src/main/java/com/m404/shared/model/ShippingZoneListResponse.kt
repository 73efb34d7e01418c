/*
 * Serializable response pairing shipping zones with an available_countries map; absent fields
 * decode as empty collections.
 */
package com.m404.shared.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class ShippingZoneListResponse(
    val zones: List<ShippingZoneDto> = emptyList(),
    @SerialName("available_countries")
    val availableCountries: Map<String, String> = emptyMap(),
)
