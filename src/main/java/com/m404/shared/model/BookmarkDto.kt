package com.m404.shared.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

// --- Bookmarks ---

@Serializable
data class BookmarkDto(
    val id: String,
    @SerialName("thread_id") val threadId: String,
    @SerialName("message_id") val messageId: String,
    val note: String? = null,
    @SerialName("created_at") val createdAt: String = "",
)
