package com.m404.shared.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Cart variant (no stock). */
@Serializable
data class CartVariantDto(
    val id: Int,
    val name: String,
    @SerialName("price_modifier") val priceModifier: Double = 0.0,
)
