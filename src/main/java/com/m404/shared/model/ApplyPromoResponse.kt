/*
 * Serializable result of applying a promo; every field has a default, so JSON missing any key
 * still decodes.
 */
package com.m404.shared.model

import kotlinx.serialization.Serializable

@Serializable
data class ApplyPromoResponse(
    val success: Boolean = false,
    val message: String = "",
    val promo: PromoDto? = null,
    val discount: Double = 0.0,
    val error: String? = null
)
