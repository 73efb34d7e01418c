/*
 * Request body for adding a product to a cart, with snake_case JSON keys set through SerialName.
 */
package com.m404.shared.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Fields with defaults may be missing from incoming JSON and then become null or false.
 */
@Serializable
data class AddToCartRequest(
    @SerialName("product_id") val productId: String,
    val quantity: Int,
    @SerialName("variant_id") val variantId: Int? = null,
    val combination: Map<String, String>? = null,
    @SerialName("is_express") val isExpress: Boolean = false,
    @SerialName("express_zone_id") val expressZoneId: String? = null
)
