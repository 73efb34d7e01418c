/*
 * Holds one product's sales and optional profit figures for kotlinx.serialization, with SerialName
 * mapping snake_case JSON keys onto the properties.
 */
package com.m404.shared.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every property has a default, so JSON missing any key still decodes; profit fields default to
 * null, keeping absent values apart from zero.
 */
@Serializable
data class TopProductDto(
    val id: String? = null,
    val title: String = "",
    @SerialName("quantity_sold") val quantitySold: Int = 0,
    val revenue: Double = 0.0,
    @SerialName("vendor_revenue") val vendorRevenue: Double = 0.0,
    @SerialName("order_count") val orderCount: Int = 0,
    // Profit metrics
    @SerialName("cost_price") val costPrice: Double? = null,
    val margin: Double? = null,
    @SerialName("margin_percent") val marginPercent: Double? = null,
    @SerialName("max_revenue") val maxRevenue: Double? = null,
)
