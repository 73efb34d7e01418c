/*
 * Carries a vendor catalog cart's items, subtotal and item count; any JSON key that is absent
 * falls back to its default.
 */
package com.m404.shared.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class VendorCatalogCartResponse(
    val items: List<CatalogCartItemDto> = emptyList(),
    val subtotal: Double = 0.0,
    @SerialName("item_count") val itemCount: Int = 0
)
