package com.m404.shared.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * One line of a vendor order; the numeric id is what item status updates send.
 */
@Serializable
data class VendorOrderItemDto(
    val id: Int,
    val title: String = "",
    val quantity: Int = 1,
    @SerialName("unit_price") val unitPrice: Double = 0.0,
    val status: String = "",
    @SerialName("tracking_number") val trackingNumber: String? = null,
    @SerialName("tracking_carrier") val trackingCarrier: String? = null,
)
