/*
 * Serializable breakdown entry pairing a type label with count and amount; defaults let missing
 * keys decode to empty or zero.
 */
package com.m404.shared.model

import kotlinx.serialization.Serializable

@Serializable
data class OrderTypeBreakdownDto(
    val type: String = "",
    val count: Int = 0,
    val amount: Double = 0.0,
)
