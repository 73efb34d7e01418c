/*
 * Holds a decoded reply; absent keys leave success false and cart_id and expires_at null.
 */
package com.m404.shared.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class ExpressCartInitResponse(
    val success: Boolean = false,
    @SerialName("cart_id") val cartId: String? = null,
    @SerialName("expires_at") val expiresAt: String? = null
)
