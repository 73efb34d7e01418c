/*
 * Serializable promo code record; when a field is absent on decode, type defaults to "percentage"
 * and value to 0.0.
 */
package com.m404.shared.model

import kotlinx.serialization.Serializable

@Serializable
data class OrderPromoCodeDto(
    val code: String,
    val type: String = "percentage",
    val value: Double = 0.0,
)
