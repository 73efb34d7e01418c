/*
 * Carries a vendor catalog checkout's items, subtotal, item count and currencies list; any JSON
 * key that is absent takes its default.
 */
package com.m404.shared.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class VendorCatalogCheckoutResponse(
    val items: List<CatalogCheckoutItemDto> = emptyList(),
    val subtotal: Double = 0.0,
    @SerialName("item_count") val itemCount: Int = 0,
    val currencies: List<String> = emptyList()
)
