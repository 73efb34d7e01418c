/*
 * Decodes a message list and the server_time string, with either one defaulting to empty when its
 * key is absent.
 */
package com.m404.shared.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class TicketPollResponse(
    val messages: List<TicketMessageDto> = emptyList(),
    @SerialName("server_time") val serverTime: String = "",
)
