/*
 * Holds one order as decoded from snake_case JSON, mapping each wire key to a camelCase property,
 * so the JSON key "order_number" becomes referenceId.
 */
package com.m404.shared.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Only id lacks a default, so decoding fails without an "id" key, while any other missing key
 * takes its default value.
 */
@Serializable
data class VendorExpressOrderDto(
    val id: String,
    @SerialName("order_number") val referenceId: String? = null,
    @SerialName("payment_method") val paymentMethod: String = "crypto",
    val total: Double = 0.0,
    @SerialName("item_count") val totalItems: Int = 0,
    @SerialName("delivery_lat") val deliveryLat: Double? = null,
    @SerialName("delivery_lng") val deliveryLng: Double? = null,
    @SerialName("delivery_instructions") val deliveryInstructions: String? = null,
    val status: String = "",
    @SerialName("created_at") val createdAt: String? = null
)
