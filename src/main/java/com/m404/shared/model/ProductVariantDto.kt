/*
 * Holds one product variant for kotlinx serialization; an absent price_modifier or stock decodes
 * as zero.
 */
package com.m404.shared.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class ProductVariantDto(
    val id: Int,
    val name: String,
    @SerialName("price_modifier") val priceModifier: Double = 0.0,
    val stock: Int = 0
)
