package com.m404.shared.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * One line item of an admin order; a missing id decodes as an empty string.
 */
@Serializable
data class AdminOrderItemDto(
    val id: String = "",
    val title: String = "",
    val quantity: Int = 0,
    @SerialName("unit_price") val unitPrice: Double = 0.0,
    val total: Double = 0.0,
)
