/*
 * Serializable cart-action result; absent fields take defaults, and cartCount uses the serialized
 * key cart_count.
 */
package com.m404.shared.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class CartActionResponse(
    val success: Boolean = false,
    val message: String = "",
    @SerialName("cart_count") val cartCount: Int = 0,
)
