/*
 * Holds an express cart summary decoded by kotlinx.serialization, with snake_case JSON keys mapped
 * to camelCase properties through SerialName.
 */
package com.m404.shared.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every property has a default, so a payload without a key still decodes: empty becomes true,
 * totals zero, expressType "delivery", and the expiry, location, instructions and validation null.
 */
@Serializable
data class ExpressCartSummaryResponse(
    val empty: Boolean = true,
    @SerialName("shop_groups") val shopGroups: List<ExpressShopGroupDto> = emptyList(),
    val subtotal: Double = 0.0,
    @SerialName("total_surcharges") val totalSurcharges: Double = 0.0,
    @SerialName("grand_total") val grandTotal: Double = 0.0,
    @SerialName("total_items") val totalItems: Int = 0,
    @SerialName("expires_at") val expiresAt: String? = null,
    @SerialName("delivery_lat") val deliveryLat: Double? = null,
    @SerialName("delivery_lng") val deliveryLng: Double? = null,
    @SerialName("delivery_instructions") val deliveryInstructions: String? = null,
    val validation: ValidationResult? = null,
    @SerialName("express_type") val expressType: String = "delivery",
)
