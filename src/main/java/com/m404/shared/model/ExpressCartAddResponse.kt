/*
 * Result of adding to a cart; every field has a default, so a reply missing any key still decodes.
 */
package com.m404.shared.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class ExpressCartAddResponse(
    val success: Boolean = false,
    val message: String = "",
    @SerialName("cart_count") val cartCount: Int = 0,
    val error: String? = null,
)
