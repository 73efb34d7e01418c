/*
 * Holds an order's id and number; the number maps to the JSON key order_number.
 */
package com.m404.shared.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class VendorDisputeOrderDto(
    val id: String,
    @SerialName("order_number") val orderNumber: String,
)
