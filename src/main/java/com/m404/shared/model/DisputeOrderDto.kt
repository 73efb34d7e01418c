package com.m404.shared.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The order a dispute is about; decoding fails without order_number.
 */
@Serializable
data class DisputeOrderDto(
    @SerialName("order_number") val orderNumber: String,
)
