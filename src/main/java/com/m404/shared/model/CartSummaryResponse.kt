/*
 * Models a cart summary as a kotlinx-serialization payload, mapping snake_case JSON keys onto
 * Kotlin properties.
 */
package com.m404.shared.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every property has a default, so JSON missing any key still decodes, and a missing expires_at
 * leaves expiresAt null.
 */
@Serializable
data class CartSummaryResponse(
    @SerialName("shop_groups") val shopGroups: List<ShopGroupDto> = emptyList(),
    val subtotal: Double = 0.0,
    @SerialName("total_items") val totalItems: Int = 0,
    @SerialName("expires_at") val expiresAt: String? = null,
    val validation: ValidationResult = ValidationResult()
)
