/*
 * Holds a shipping estimate decoded by kotlinx.serialization, including per-item results and zones
 * grouped under string keys.
 */
package com.m404.shared.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every field has a default, so a payload missing any key still decodes, with valid falling back
 * to false.
 */
@Serializable
data class ShippingEstimateResponse(
    val valid: Boolean = false,
    val errors: List<String> = emptyList(),
    @SerialName("shipping_total")
    val shippingTotal: Double = 0.0,
    val items: List<ShippingEstimateItemDto> = emptyList(),
    @SerialName("available_zones")
    val availableZones: Map<String, List<AvailableShippingZoneDto>> = emptyMap()
)
