/*
 * Per-status ticket tallies for admin views; any absent JSON key decodes as zero.
 */
package com.m404.shared.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class AdminTicketCountsDto(
    val total: Int = 0,
    val open: Int = 0,
    @SerialName("awaiting_admin") val awaitingAdmin: Int = 0,
    @SerialName("awaiting_user") val awaitingUser: Int = 0,
    val closed: Int = 0,
)
