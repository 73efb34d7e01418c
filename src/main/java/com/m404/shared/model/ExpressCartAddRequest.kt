/*
 * Request body for adding a quantity of a product to a cart within a zone.
 */
package com.m404.shared.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Variant id and combination are optional and default to null.
 */
@Serializable
data class ExpressCartAddRequest(
    @SerialName("product_id") val productId: String,
    val quantity: Int,
    @SerialName("zone_id") val zoneId: String,
    @SerialName("variant_id") val variantId: Int? = null,
    val combination: Map<String, String>? = null,
)
