/*
 * Holds an accounting summary that kotlinx.serialization maps to and from JSON, where each
 * property is read from or written to the snake_case key named in its SerialName.
 */
package com.m404.shared.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every property has a default, so a key missing from the input decodes to zero instead of
 * failing. Cost, margin and margin percent default to null, so a missing value stays apart from a
 * real zero.
 */
@Serializable
data class AccountingSummaryDto(
    @SerialName("total_revenue") val totalRevenue: Double = 0.0,
    @SerialName("vendor_revenue") val vendorRevenue: Double = 0.0,
    @SerialName("total_commission") val totalCommission: Double = 0.0,
    @SerialName("commission_rate") val commissionRate: Double = 0.0,
    @SerialName("order_count") val orderCount: Int = 0,
    @SerialName("average_order_value") val averageOrderValue: Double = 0.0,
    @SerialName("items_sold") val itemsSold: Int = 0,
    @SerialName("refunded_amount") val refundedAmount: Double = 0.0,
    @SerialName("refunded_count") val refundedCount: Int = 0,
    @SerialName("shipping_revenue") val shippingRevenue: Double = 0.0,
    @SerialName("total_cost") val totalCost: Double? = null,
    @SerialName("total_margin") val totalMargin: Double? = null,
    @SerialName("margin_percent") val marginPercent: Double? = null,
    @SerialName("dispute_rate") val disputeRate: Double = 0.0,
)
