/*
 * Carries a revenue breakdown of item, shipping and commission amounts, mapped from snake_case
 * JSON keys by kotlinx.serialization.
 */
package com.m404.shared.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Any key missing from the JSON decodes as 0.0 through the defaults.
 */
@Serializable
data class RevenueSummaryDto(
    @SerialName("items_total") val itemsTotal: Double = 0.0,
    @SerialName("shipping_total") val shippingTotal: Double = 0.0,
    @SerialName("commission_rate") val commissionRate: Double = 0.0,
    @SerialName("commission_amount") val commissionAmount: Double = 0.0,
    @SerialName("vendor_revenue") val vendorRevenue: Double = 0.0,
)
