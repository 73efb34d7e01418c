/*
 * Maps an admin session's snake_case JSON keys to nullable fields that default to null when
 * absent.
 */
package com.m404.shared.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class AdminSessionDto(
    @SerialName("ip_hash") val ipHash: String? = null,
    @SerialName("last_activity") val lastActivity: String? = null,
    @SerialName("user_agent") val userAgent: String? = null
)
