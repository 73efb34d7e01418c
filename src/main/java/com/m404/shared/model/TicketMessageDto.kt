package com.m404.shared.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * One support-ticket message as seen by its user. Only id must be present; the user copy fields
 * are null when missing.
 */
@Serializable
data class TicketMessageDto(
    val id: String,
    @SerialName("ciphertext_user") val ciphertextUser: String? = null,
    @SerialName("nonce_user") val nonceUser: String? = null,
    @SerialName("ephemeral_public_key_user") val ephemeralPublicKeyUser: String? = null,
    @SerialName("sender_username") val senderUsername: String = "",
    @SerialName("is_admin") val isAdmin: Boolean = false,
    @SerialName("created_at") val createdAt: String = "",
)
