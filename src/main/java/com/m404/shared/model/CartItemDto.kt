/*
 * Holds one cart line item decoded from JSON with kotlinx.serialization, mapping snake_case keys
 * onto camelCase properties.
 */
package com.m404.shared.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Decoding fails when id, quantity or product is absent; every other field falls back to its
 * default.
 */
@Serializable
data class CartItemDto(
    val id: Int,
    val quantity: Int,
    val price: Double = 0.0,
    @SerialName("base_price") val basePrice: Double? = null,
    @SerialName("tier_applied") val tierApplied: Boolean = false,
    @SerialName("item_total") val itemTotal: Double = 0.0,
    val product: CartProductDto,
    val variant: CartVariantDto? = null,
    @SerialName("sku_label") val skuLabel: String? = null,
    @SerialName("is_express") val isExpress: Boolean = false,
    @SerialName("express_surcharge") val expressSurcharge: Double? = null,
)
