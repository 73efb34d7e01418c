/*
 * Cart action result where absent fields decode as failure, with no message or error and a
 * cart_count of zero.
 */
package com.m404.shared.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class CatalogCartActionResponse(
    val success: Boolean = false,
    val message: String? = null,
    val error: String? = null,
    @SerialName("cart_count")
    val cartCount: Int = 0
)
