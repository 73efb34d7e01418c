package com.m404.shared.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * One encrypted support-ticket message as seen by an admin. Only id must be present; the three
 * crypto fields are null when the admin copy is missing.
 */
@Serializable
data class AdminMessageDto(
    val id: String,
    val ciphertext: String? = null,
    val nonce: String? = null,
    @SerialName("ephemeral_public_key") val ephemeralPublicKey: String? = null,
    @SerialName("is_admin_reply") val isAdminReply: Boolean = false,
    @SerialName("created_at") val createdAt: String = "",
)
