/*
 * Serializable reply to ticket creation: a success flag and an optional ticket summary.
 */
package com.m404.shared.model

import kotlinx.serialization.Serializable

/**
 * Defaults let a body lacking either field decode as unsuccessful with no ticket.
 */
@Serializable
data class CreateTicketResponse(
    val success: Boolean = false,
    val ticket: TicketSummaryDto? = null
)
