/*
 * Carries a vendor's summary counts, rating and escrow amount as a kotlinx.serialization data
 * class, binding each snake_case JSON key to a camelCase property.
 */
package com.m404.shared.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every property has a default, so a JSON object that lacks any of these keys still decodes, with
 * that field read as zero; only the rating average and escrow amount are Double.
 */
@Serializable
data class VendorStatsDto(
    @SerialName("products_count")      val productsCount: Int = 0,
    @SerialName("active_products")     val activeProducts: Int = 0,
    @SerialName("total_sales")         val totalSales: Int = 0,
    @SerialName("rating_avg")          val ratingAvg: Double = 0.0,
    @SerialName("rating_count")        val ratingCount: Int = 0,
    @SerialName("visit_count")         val visitCount: Int = 0,
    @SerialName("pending_orders")      val pendingOrders: Int = 0,
    @SerialName("holding_escrows")     val holdingEscrows: Int = 0,
    @SerialName("holding_escrows_amount") val holdingEscrowsAmount: Double = 0.0,
    @SerialName("unreplied_reviews")   val unrepliedReviews: Int = 0,
    @SerialName("active_promo_codes")  val activePromoCodes: Int = 0
)
