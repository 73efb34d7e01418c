/*
 * Serializable record of one encrypted key with its nonce and the sender's public key, using
 * snake_case JSON names.
 */
package com.m404.shared.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class GroupKeyEnvelopeDto(
    @SerialName("encrypted_key") val encryptedKey: String,
    val nonce: String,
    @SerialName("sender_public_key") val senderPublicKey: String,
)
