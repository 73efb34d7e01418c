package com.m404.shared.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * One line of an order; the id is numeric and required. The shop's name and the tracking number
 * (set once the shop ships) come with each line, as a line may come from any shop of the order.
 */
@Serializable
data class OrderItemDetailDto(
    val id: Int,
    val title: String = "",
    val quantity: Int = 1,
    @SerialName("unit_price") val unitPrice: Double = 0.0,
    @SerialName("shop_name") val shopName: String? = null,
    @SerialName("tracking_number") val trackingNumber: String? = null,
)
