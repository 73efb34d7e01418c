package com.m404.shared.model

import kotlinx.serialization.Serializable

/**
 * Every field has a default, so an empty object decodes as a failure with no zone.
 */
@Serializable
data class ShippingZoneActionResponse(
    val success: Boolean = false,
    val zone: ShippingZoneDto? = null,
    val error: String? = null,
)
