/*
 * Holds the vendor dashboard reply read with kotlinx.serialization, mapping snake_case JSON keys
 * to camelCase properties.
 */
package com.m404.shared.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every field has a default (false, null or empty list), so JSON missing any key still decodes.
 */
@Serializable
data class VendorDashboardResponse(
    @SerialName("has_shop") val hasShop: Boolean = false,
    val shop: VendorShopDto? = null,
    val stats: VendorStatsDto? = null,
    @SerialName("recent_orders") val recentOrders: List<VendorRecentOrderDto> = emptyList(),
    @SerialName("recent_reviews") val recentReviews: List<VendorRecentReviewDto> = emptyList(),
    @SerialName("escrow_summary") val escrowSummary: VendorEscrowSummaryDto? = null,
)
