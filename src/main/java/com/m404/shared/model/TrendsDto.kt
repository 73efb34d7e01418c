/*
 * Bundles six metric trends for revenue, commission, order count, items sold and average order
 * value into one record that is decoded from JSON with snake_case keys.
 */
package com.m404.shared.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every field defaults to TrendDto(), so JSON that lacks any of these keys still decodes, and the
 * missing metric gets that default.
 */
@Serializable
data class TrendsDto(
    @SerialName("total_revenue") val totalRevenue: TrendDto = TrendDto(),
    @SerialName("vendor_revenue") val vendorRevenue: TrendDto = TrendDto(),
    @SerialName("total_commission") val totalCommission: TrendDto = TrendDto(),
    @SerialName("order_count") val orderCount: TrendDto = TrendDto(),
    @SerialName("items_sold") val itemsSold: TrendDto = TrendDto(),
    @SerialName("average_order_value") val averageOrderValue: TrendDto = TrendDto()
)
