/*
 * Maps one thread participant to and from JSON, using snake_case keys for the multi-word fields.
 */
package com.m404.shared.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Only id and username must be present; any other absent field decodes as null or false.
 */
@Serializable
data class ThreadParticipantDto(
    val id: String,
    val username: String,
    @SerialName("public_key") val publicKey: String? = null,
    @SerialName("profile_picture") val profilePicture: String? = null,
    @SerialName("is_online") val isOnline: Boolean = false,
    @SerialName("last_seen_at") val lastSeenAt: String? = null,
)
