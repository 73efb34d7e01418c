package com.m404.shared.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * One row of the vendor's catalog order list (its grossiste shop and total); only id is required.
 */
@Serializable
data class CatalogOrderSummaryDto(
    val id: String,
    @SerialName("order_number") val orderNumber: String? = null,
    val status: String = "",
    val currency: String? = null,
    val total: Double = 0.0,
    @SerialName("items_count") val itemsCount: Int = 0,
    @SerialName("created_at") val createdAt: String? = null,
    val shop: CatalogShopDto? = null,
)
