/*
 * Product action result; success and is_active default to false, message to empty.
 */
package com.m404.shared.model

import kotlinx.serialization.Serializable
import kotlinx.serialization.SerialName

@Serializable
data class AdminProductActionResponse(
    val success: Boolean = false,
    val message: String = "",
    @SerialName("is_active") val isActive: Boolean = false,
)
