package com.m404.app.ui.messaging

import com.m404.shared.model.EmbedData
import com.m404.shared.model.MediaDto
import com.m404.shared.model.ReactionGroupDto

/**
 * Only id, senderId, senderUsername, content and createdAt lack defaults; every other field
 * defaults to null, false or "text", so a plain text message needs just those five. Timestamps are
 * kept as strings and not parsed here.
 */
data class DisplayMessage(
    val id: String,
    val senderId: String,
    val senderUsername: String,
    val content: String?,
    val messageType: String = "text",
    val mediaId: String? = null,
    /** Metadata of the attached media, if any. */
    val media: MediaDto? = null,
    val readAt: String? = null,
    val createdAt: String,
    val isDeleted: Boolean = false,
    val mentions: List<String>? = null,
    val isOptimistic: Boolean = false,
    /** ID of the message this one replies to. */
    val replyToId: String? = null,
    /** Username of the sender of the quoted reply message. */
    val replyToUsername: String? = null,
    /** Preview of the quoted reply message content. */
    val replyToContent: String? = null,
    /** Username of the original sender when this is a forwarded message. */
    val forwardedFromUsername: String? = null,
    val isEdited: Boolean = false,
    val isPinned: Boolean = false,
    val deliveredAt: String? = null,
    /** Grouped reactions on this message. */
    val reactions: List<ReactionGroupDto>? = null,
    /** URL embed data, if any. */
    val embedData: EmbedData? = null
)
