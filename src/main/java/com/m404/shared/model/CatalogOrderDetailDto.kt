/*
 * Holds one order's details as kotlinx.serialization decodes them from, or encodes them to, JSON,
 * with the snake_case keys mapped to camelCase properties.
 */
package com.m404.shared.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Only id has no default, so decoding fails when it is absent; any other missing key becomes null,
 * an empty status, a total of 0.0 or an empty list.
 */
@Serializable
data class CatalogOrderDetailDto(
    val id: String,
    @SerialName("order_number") val orderNumber: String? = null,
    val status: String = "",
    val currency: String? = null,
    val total: Double = 0.0,
    @SerialName("crypto_amount") val cryptoAmount: String? = null,
    @SerialName("payment_address") val paymentAddress: String? = null,
    @SerialName("shipping_info") val shippingInfo: String? = null,
    @SerialName("tracking_number") val trackingNumber: String? = null,
    @SerialName("created_at") val createdAt: String? = null,
    @SerialName("updated_at") val updatedAt: String? = null,
    val items: List<CatalogOrderItemDto> = emptyList(),
    @SerialName("status_history") val statusHistory: List<CatalogOrderStatusEntryDto> = emptyList(),
)
