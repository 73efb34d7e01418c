/*
 * Holds a quoted message's sender, optional encrypted fields and optional plaintext for
 * serialization.
 */
package com.m404.shared.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Only id must be present in JSON; any other missing key takes its default.
 */
@Serializable
data class ReplyToDto(
    val id: String,
    @SerialName("sender_username") val senderUsername: String = "",
    val ciphertext: String? = null,
    val nonce: String? = null,
    @SerialName("ephemeral_public_key") val ephemeralPublicKey: String? = null,
    val content: String? = null,
)
