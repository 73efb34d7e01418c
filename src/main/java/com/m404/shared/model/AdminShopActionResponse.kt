/*
 * Decodes an admin shop action result; all three fields have defaults, so absent JSON keys still
 * decode.
 */
package com.m404.shared.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class AdminShopActionResponse(
    val success: Boolean = false,
    val message: String = "",
    @SerialName("is_active") val isActive: Boolean = false
)
