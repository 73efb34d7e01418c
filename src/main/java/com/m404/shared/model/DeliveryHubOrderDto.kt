/*
 * Holds one delivery order as a kotlinx.serialization model whose snake_case JSON keys map onto
 * camelCase properties.
 */
package com.m404.shared.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Decoding fails if order_id, order_number or status is missing; any other absent key takes its
 * default, such as 0.0 for items_total or null for created_at.
 */
@Serializable
data class DeliveryHubOrderDto(
    @SerialName("order_id") val orderId: String,
    @SerialName("order_number") val orderNumber: String,
    val status: String,
    @SerialName("buyer_username") val buyerUsername: String? = null,
    @SerialName("items_total") val itemsTotal: Double = 0.0,
    @SerialName("items_to_ship") val itemsToShip: Int = 0,
    @SerialName("is_express") val isExpress: Boolean = false,
    @SerialName("created_at") val createdAt: String? = null,
)
