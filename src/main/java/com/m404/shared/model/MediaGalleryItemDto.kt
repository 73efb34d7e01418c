/*
 * Holds one gallery entry decoded from snake_case JSON; only message_id is required, and missing
 * fields fall back to empty or null.
 */
package com.m404.shared.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class MediaGalleryItemDto(
    @SerialName("message_id") val messageId: String,
    @SerialName("sender_username") val senderUsername: String = "",
    val media: MediaDto? = null,
    @SerialName("created_at") val createdAt: String = ""
)
