package com.m404.shared.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

// --- Promo Codes ---
@Serializable
data class ApplyPromoRequest(
    @SerialName("promo_code") val promoCode: String,
    @SerialName("shop_id") val shopId: String
)
