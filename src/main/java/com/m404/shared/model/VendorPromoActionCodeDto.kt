/*
 * Holds one promo code as decoded by kotlinx.serialization; a missing formatted_value decodes as
 * an empty string.
 */
package com.m404.shared.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class VendorPromoActionCodeDto(
    val id: String,
    val code: String,
    @SerialName("formatted_value") val formattedValue: String = "",
)
