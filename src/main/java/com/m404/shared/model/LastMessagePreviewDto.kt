package com.m404.shared.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Compact view of the last message in a chat.
 *
 * Encrypted messages carry [ciphertext], [nonce], [ephemeralPublicKey],
 * [senderCiphertext], [senderNonce], [encryptionVersion] and [keyEpochId];
 * plain messages may carry [content] instead.
 */
@Serializable
data class LastMessagePreviewDto(

    @SerialName("sender_id")
    val senderId: String,

    @SerialName("sender_username")
    val senderUsername: String = "",

    @SerialName("message_type")
    val messageType: String = "text",

    @SerialName("is_deleted")
    val isDeleted: Boolean = false,

    @SerialName("created_at")
    val createdAt: String = "",

    @SerialName("encryption_version")
    val encryptionVersion: Int? = null,

    val ciphertext: String? = null,
    val nonce: String? = null,

    @SerialName("ephemeral_public_key")
    val ephemeralPublicKey: String? = null,

    @SerialName("sender_ciphertext")
    val senderCiphertext: String? = null,

    @SerialName("sender_nonce")
    val senderNonce: String? = null,

    @SerialName("key_epoch_id")
    val keyEpochId: String? = null,

    val content: String? = null
)
