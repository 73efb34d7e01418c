package com.m404.shared.model

import kotlinx.serialization.Serializable

/**
 * Known discrepancy record.
 */
@Serializable
data class KnownDiscrepancyDto(
    val amount: Double = 0.0,
    val description: String = "",
    val date: String? = null,
    val order: String? = null
)
