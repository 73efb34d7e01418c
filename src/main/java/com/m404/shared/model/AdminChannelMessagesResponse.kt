/*
 * Decodes admin channel messages and the server_time string; both fields fall back to empty when
 * absent.
 */
package com.m404.shared.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class AdminChannelMessagesResponse(
    val messages: List<AdminChannelMessageDto> = emptyList(),
    @SerialName("server_time") val serverTime: String = ""
)
