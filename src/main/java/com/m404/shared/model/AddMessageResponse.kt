/*
 * Serializable add-message reply; missing keys decode as success false and a null message.
 */
package com.m404.shared.model

import kotlinx.serialization.Serializable

@Serializable
data class AddMessageResponse(
    val success: Boolean = false,
    val message: TicketMessageDto? = null
)
