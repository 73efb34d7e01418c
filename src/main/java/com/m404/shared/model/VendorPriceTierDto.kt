/*
 * Serializable price tier for a vendor SKU. Every field has a default, so JSON missing any key
 * still decodes, with minQuantity falling back to 2.
 */
package com.m404.shared.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class VendorPriceTierDto(
    val id: Int? = null,
    @SerialName("sku_id") val skuId: Int? = null,
    @SerialName("min_quantity") val minQuantity: Int = 2,
    val value: Double = 0.0
)
