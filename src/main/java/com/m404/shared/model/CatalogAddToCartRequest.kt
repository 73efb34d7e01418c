/*
 * Add-to-cart request body with snake_case product_id and variant_id keys; missing optional keys
 * decode to their defaults.
 */
package com.m404.shared.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class CatalogAddToCartRequest(
    @SerialName("product_id")
    val productId: String,
    val quantity: Int = 1,
    @SerialName("variant_id")
    val variantId: Int? = null
)
