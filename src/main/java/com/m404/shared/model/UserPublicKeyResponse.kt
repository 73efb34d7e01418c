/*
 * Response model for a user's id, username, whether they have keys, and their public key if
 * present.
 */
package com.m404.shared.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Only user_id is required when decoding; the other fields fall back to their defaults when
 * absent.
 */
@Serializable
data class UserPublicKeyResponse(
    @SerialName("user_id") val userId: String,
    val username: String = "",
    @SerialName("has_keys") val hasKeys: Boolean = false,
    @SerialName("public_key") val publicKey: String? = null,
)
