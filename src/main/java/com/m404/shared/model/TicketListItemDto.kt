package com.m404.shared.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * One ticket in the user's support list; decoding fails without id.
 */
@Serializable
data class TicketListItemDto(
    val id: String,
    val subject: String = "",
    val status: String = "",
    @SerialName("updated_at") val updatedAt: String = "",
)
