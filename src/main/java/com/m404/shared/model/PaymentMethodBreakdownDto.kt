/*
 * Pairs a method string with a count and amount; missing JSON keys fall back to empty or zero.
 */
package com.m404.shared.model

import kotlinx.serialization.Serializable

@Serializable
data class PaymentMethodBreakdownDto(
    val method: String = "",
    val count: Int = 0,
    val amount: Double = 0.0
)
