/*
 * Serializable ticket record whose missing subject decodes as empty and missing status as "open".
 */
package com.m404.shared.model

import kotlinx.serialization.Serializable

@Serializable
data class TicketSummaryDto(
    val id: String,
    val subject: String = "",
    val status: String = "open"
)
