package com.m404.shared.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every field defaults to null: encrypted messages fill the crypto fields, server messages content.
 */
@Serializable
data class SendMessagePayload(
    val ciphertext: String? = null,
    val nonce: String? = null,
    @SerialName("ephemeral_public_key") val ephemeralPublicKey: String? = null,
    @SerialName("sender_ciphertext") val senderCiphertext: String? = null,
    @SerialName("sender_nonce") val senderNonce: String? = null,
    @SerialName("key_epoch_id") val keyEpochId: String? = null,
    val content: String? = null,
    @SerialName("media_id") val mediaId: String? = null,
    @SerialName("message_type") val messageType: String? = null,
    val type: String? = null,
    val mentions: List<String>? = null,
    @SerialName("reply_to_id") val replyToId: String? = null,
)
