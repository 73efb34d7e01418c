/*
 * Holds one dated point of revenue, commission, order and item totals, and any key absent from
 * input decodes as empty or zero.
 */
package com.m404.shared.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Three fields use snake_case keys when serialized.
 */
@Serializable
data class TimeSeriesPointDto(
    val date: String = "",
    val revenue: Double = 0.0,
    @SerialName("vendor_revenue")
    val vendorRevenue: Double = 0.0,
    val commission: Double = 0.0,
    @SerialName("order_count")
    val orderCount: Int = 0,
    @SerialName("items_sold")
    val itemsSold: Int = 0
)
