/*
 * Serializable escrow record: only id is required, while amount and status have defaults.
 */
package com.m404.shared.model

import kotlinx.serialization.Serializable

@Serializable
data class DisputeEscrowDto(
    val id: String,
    val amount: Double = 0.0,
    val status: String = "",
)
