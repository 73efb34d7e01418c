/*
 * Serializable admin chat room update; description may be omitted, and whoCanSend is carried as
 * who_can_send.
 */
package com.m404.shared.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class AdminChatRoomUpdateRequest(
    val name: String,
    val description: String? = null,
    @SerialName("who_can_send") val whoCanSend: String,
)
