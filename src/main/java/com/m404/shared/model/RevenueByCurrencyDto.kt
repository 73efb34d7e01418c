package com.m404.shared.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Revenue aggregated by currency.
 */
@Serializable
data class RevenueByCurrencyDto(
    val currency: String = "",
    val total: Double = 0.0,
    @SerialName("order_count") val orderCount: Int = 0
)
