package com.m404.shared.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * One message of a dispute thread; only id is required. sender_role tells the buyer's own
 * messages ("buyer") from the shop's and the moderators'.
 */
@Serializable
data class DisputeMessageDto(
    val id: String,
    val message: String = "",
    @SerialName("sender_name") val senderName: String = "",
    @SerialName("sender_role") val senderRole: String = "",
    @SerialName("created_at") val createdAt: String = "",
)
