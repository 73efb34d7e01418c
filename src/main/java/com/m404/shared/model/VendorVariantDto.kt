/*
 * Serializable vendor variant; JSON key price_modifier maps to priceModifier, and a missing
 * modifier or stock decodes as zero.
 */
package com.m404.shared.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class VendorVariantDto(
    val id: Int,
    val name: String,
    @SerialName("price_modifier")
    val priceModifier: Double = 0.0,
    val stock: Int = 0,
)
