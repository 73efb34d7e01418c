/*
 * Decodes a thread's message list and its server_time string, each falling back to empty when
 * missing.
 */
package com.m404.shared.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class ThreadMessagesResponse(
    val messages: List<UnifiedMessageDto> = emptyList(),
    @SerialName("server_time") val serverTime: String = "",
)
