/*
 * Serializable pair of a total and a count, where missing JSON fields default to zero.
 */
package com.m404.shared.model

import kotlinx.serialization.Serializable

@Serializable
data class CurrencySummaryDto(
    val total: Double = 0.0,
    val count: Int = 0
)
