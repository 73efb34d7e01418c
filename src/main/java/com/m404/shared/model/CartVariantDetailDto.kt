package com.m404.shared.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Cart variant including its stock. */
@Serializable
data class CartVariantDetailDto(
    val id: Int,
    val name: String,
    @SerialName("price_modifier") val priceModifier: Double = 0.0,
    val stock: Long = 0,
)
