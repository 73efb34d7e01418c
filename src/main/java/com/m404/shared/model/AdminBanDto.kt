package com.m404.shared.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * One ban record for a user; a missing id decodes as an empty string.
 */
@Serializable
data class AdminBanDto(
    val id: String = "",
    val reason: String = "",
    @SerialName("banned_by") val bannedBy: String? = null,
    @SerialName("expires_at") val expiresAt: String? = null,
    @SerialName("created_at") val createdAt: String? = null,
    @SerialName("lifted_at") val liftedAt: String? = null,
)
