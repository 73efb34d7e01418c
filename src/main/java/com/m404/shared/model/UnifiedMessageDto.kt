package com.m404.shared.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * One thread message. Only id is required. Encrypted messages carry the crypto fields; plain
 * messages may carry content instead. Reactions accept either the list or the keyed-object form.
 */
@Serializable
data class UnifiedMessageDto(
    val id: String,
    @SerialName("sender_id") val senderId: String = "",
    @SerialName("sender_username") val senderUsername: String = "",
    @SerialName("message_type") val messageType: String = "text",
    @SerialName("encryption_version") val encryptionVersion: Int = 2,
    val ciphertext: String? = null,
    val nonce: String? = null,
    @SerialName("ephemeral_public_key") val ephemeralPublicKey: String? = null,
    @SerialName("sender_ciphertext") val senderCiphertext: String? = null,
    @SerialName("sender_nonce") val senderNonce: String? = null,
    @SerialName("key_epoch_id") val keyEpochId: String? = null,
    val content: String? = null,
    @SerialName("media_id") val mediaId: String? = null,
    val media: MediaDto? = null,
    @SerialName("is_deleted") val isDeleted: Boolean = false,
    val mentions: List<String>? = null,
    @SerialName("reply_to_id") val replyToId: String? = null,
    @SerialName("reply_to") val replyTo: ReplyToDto? = null,
    @SerialName("forwarded_from_username") val forwardedFromUsername: String? = null,
    @SerialName("is_edited") val isEdited: Boolean = false,
    @SerialName("is_pinned") val isPinned: Boolean = false,
    @SerialName("read_at") val readAt: String? = null,
    @SerialName("delivered_at") val deliveredAt: String? = null,
    @Serializable(with = ReactionsFieldSerializer::class) val reactions: List<ReactionGroupDto>? = null,
    @SerialName("created_at") val createdAt: String = "",
)
