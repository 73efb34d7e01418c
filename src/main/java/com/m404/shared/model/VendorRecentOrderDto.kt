/*
 * Holds one order summary decoded by kotlinx.serialization, mapping snake_case JSON keys to
 * properties.
 */
package com.m404.shared.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * JSON lacking id, order_number or status fails to decode; other missing keys take the defaults
 * below.
 */
@Serializable
data class VendorRecentOrderDto(
    val id: String,
    @SerialName("order_number") val orderNumber: String,
    val status: String,
    val total: Double = 0.0,
    val currency: String = "",
    @SerialName("item_count") val itemCount: Int = 0,
    @SerialName("buyer_username") val buyerUsername: String? = null,
    @SerialName("created_at") val createdAt: String? = null,
)
