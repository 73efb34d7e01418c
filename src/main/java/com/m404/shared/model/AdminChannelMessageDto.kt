package com.m404.shared.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * One message of an admin channel. Only id must be present; reactions accept either the list or
 * the keyed-object form.
 */
@Serializable
data class AdminChannelMessageDto(
    val id: String,
    @SerialName("sender_id") val senderId: String = "",
    @SerialName("sender_username") val senderUsername: String = "",
    val content: String? = null,
    val type: String = "text",
    @SerialName("media_id") val mediaId: String? = null,
    val media: MediaDto? = null,
    @SerialName("created_at") val createdAt: String = "",
    @SerialName("is_deleted") val isDeleted: Boolean = false,
    val mentions: List<String>? = null,
    @SerialName("reply_to_id") val replyToId: String? = null,
    @SerialName("reply_to") val replyTo: ReplyToDto? = null,
    @SerialName("is_edited") val isEdited: Boolean = false,
    @SerialName("is_pinned") val isPinned: Boolean = false,
    @Serializable(with = ReactionsFieldSerializer::class) val reactions: List<ReactionGroupDto>? = null,
)
