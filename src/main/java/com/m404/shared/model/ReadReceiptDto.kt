package com.m404.shared.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

// ─── Read Receipt ────────────────────────────────────────────────────────────

@Serializable
data class ReadReceiptDto(
    @SerialName("thread_id") val threadId: String,
    @SerialName("message_id") val messageId: String,
    @SerialName("read_at") val readAt: String,
)
