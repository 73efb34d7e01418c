/*
 * Serializable add-to-cart result; missing JSON fields decode to their defaults, and cart_count
 * maps to cartCount.
 */
package com.m404.shared.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class AddToCartResponse(
    val success: Boolean = false,
    val message: String = "",
    @SerialName("cart_count") val cartCount: Int = 0
)
