/*
 * Holds a ticket's admin messages and details, the server time, and an optional user public key.
 */
package com.m404.shared.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every property has a default, so JSON missing any key still decodes, as empty or null values.
 */
@Serializable
data class AdminTicketMessagesResponse(
    val messages: List<AdminMessageDto> = emptyList(),
    val ticket: TicketDetailDto? = null,
    @SerialName("server_time") val serverTime: String = "",
    @SerialName("user_public_key") val userPublicKey: String? = null
)
