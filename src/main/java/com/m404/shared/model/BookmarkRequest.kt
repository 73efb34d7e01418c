/*
 * Serializable request body naming the thread and message to bookmark, with snake_case JSON keys
 * and an optional note.
 */
package com.m404.shared.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * When decoding, a missing message_type becomes "message" and a missing note becomes null.
 */
@Serializable
data class BookmarkRequest(
    @SerialName("thread_id") val threadId: String,
    @SerialName("message_type") val messageType: String = "message",
    @SerialName("message_id") val messageId: String,
    val note: String? = null,
)
