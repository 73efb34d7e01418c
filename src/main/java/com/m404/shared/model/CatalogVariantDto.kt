/*
 * Serializable variant: priceModifier is read from key price_modifier, and a missing modifier or
 * stock decodes as zero.
 */
package com.m404.shared.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class CatalogVariantDto(
    val id: Int,
    val name: String,
    @SerialName("price_modifier") val priceModifier: Double = 0.0,
    val stock: Int = 0
)
