/*
 * Serializable price tier using snake_case JSON keys; absent keys give minimum quantity 2, unit
 * price 0.0, and a null discount and SKU id.
 */
package com.m404.shared.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class PriceTierDisplayDto(
    @SerialName("min_quantity") val minQuantity: Int = 2,
    @SerialName("unit_price") val unitPrice: Double = 0.0,
    @SerialName("discount_percent") val discountPercent: Double? = null,
    @SerialName("sku_id") val skuId: Int? = null,
)
