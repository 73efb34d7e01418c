package com.m404.shared.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Success/error response to an admin action on a user, with an optional `newRole`.
 */
@Serializable
data class AdminUserActionResponse(
    val success: Boolean = false,
    val message: String = "",
    @SerialName("new_role") val newRole: String? = null,
)
