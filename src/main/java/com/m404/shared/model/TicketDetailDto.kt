package com.m404.shared.model

import kotlinx.serialization.Serializable

/**
 * Decoding fails without id.
 */
@Serializable
data class TicketDetailDto(
    val id: String,
    val subject: String = "",
    val status: String = "",
)
