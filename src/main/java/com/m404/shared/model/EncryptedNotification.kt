/*
 * Holds an encrypted notification for kotlinx JSON serialization, mapping snake_case keys to
 * properties; id and createdAt may be absent, decoding as empty strings.
 */
package com.m404.shared.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class EncryptedNotification(
    val id: String = "",
    @SerialName("encrypted_payload") val encryptedPayload: String,
    val nonce: String,
    @SerialName("ephemeral_public_key") val ephemeralPublicKey: String,
    val type: String,
    @SerialName("created_at") val createdAt: String = "",
)
