/*
 * Decodes a ticket's messages, optional ticket details and the server_time string; absent keys
 * fall back to empty or null defaults.
 */
package com.m404.shared.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class TicketMessagesResponse(
    val messages: List<TicketMessageDto> = emptyList(),
    val ticket: TicketDetailDto? = null,
    @SerialName("server_time") val serverTime: String = "",
)
