package com.m404.shared.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * DTO for an admin chat room summary
 */
@Serializable
data class AdminChatRoomDto(
    val id: String = "",
    val name: String = "",
    val description: String? = null,
    @SerialName("member_count") val memberCount: Int = 0,
    @SerialName("messages_count") val messagesCount: Int = 0,
    @SerialName("who_can_send") val whoCanSend: String = "all",
    @SerialName("creator_username") val creatorUsername: String? = null,
    @SerialName("last_message_at") val lastMessageAt: String? = null
)
