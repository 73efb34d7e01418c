/*
 * Wraps one shipping zone so it serializes under a "zone" key.
 */
package com.m404.shared.model

import kotlinx.serialization.Serializable

@Serializable
data class ShippingZoneDetailResponse(
    val zone: ShippingZoneDto,
)
