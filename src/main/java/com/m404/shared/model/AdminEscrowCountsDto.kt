/*
 * Holds a total and per-state counts from JSON, each defaulting to zero when absent.
 */
package com.m404.shared.model

import kotlinx.serialization.Serializable

@Serializable
data class AdminEscrowCountsDto(
    val total: Int = 0,
    val holding: Int = 0,
    val disputed: Int = 0,
    val released: Int = 0,
    val refunded: Int = 0,
)
