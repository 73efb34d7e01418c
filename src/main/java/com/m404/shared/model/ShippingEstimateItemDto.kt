/*
 * Serializable shipping estimate for one item, with properties mapped to snake_case JSON keys.
 */
package com.m404.shared.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Only item_id must be present when decoding; shipping_cost falls back to 0.0 and zone_id to null.
 */
@Serializable
data class ShippingEstimateItemDto(
    @SerialName("item_id")
    val itemId: Int,
    @SerialName("shipping_cost")
    val shippingCost: Double = 0.0,
    @SerialName("zone_name")
    val zoneName: String = "",
    @SerialName("zone_id")
    val zoneId: String? = null,
)
