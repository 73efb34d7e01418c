/*
 * Serializable cart variant; a missing price_modifier key decodes as a priceModifier of 0.0.
 */
package com.m404.shared.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class CatalogCartVariantDto(
    val id: Int,
    val name: String,
    @SerialName("price_modifier") val priceModifier: Double = 0.0,
)
