/*
 * Serializable reply carrying success, message and the JSON key is_active; any absent field
 * decodes to false or empty text.
 */
package com.m404.shared.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class VendorProductToggleResponse(
    val success: Boolean = false,
    val message: String = "",
    @SerialName("is_active") val isActive: Boolean = false
)
