/*
 * Carries the result of a vendor promo action, with an optional message, error and nested promo
 * code.
 */
package com.m404.shared.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every field has a default, so an empty JSON object decodes with success false.
 */
@Serializable
data class VendorPromoActionResponse(
    val success: Boolean = false,
    val message: String? = null,
    val error: String? = null,
    @SerialName("promo_code") val promoCode: VendorPromoActionCodeDto? = null,
)
