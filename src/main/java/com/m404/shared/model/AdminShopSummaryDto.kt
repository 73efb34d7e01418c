/*
 * Carries a shop summary through kotlinx.serialization JSON, with @SerialName mapping snake_case
 * keys to Kotlin properties.
 */
package com.m404.shared.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Only id, name, slug and shop_type are required; any other missing key takes its default, so an
 * absent flag decodes as false and an absent count as 0.
 */
@Serializable
data class AdminShopSummaryDto(
    val id: String,
    val name: String,
    val slug: String,
    @SerialName("shop_type") val shopType: String,
    @SerialName("is_active") val isActive: Boolean = false,
    @SerialName("is_vacation") val isVacation: Boolean = false,
    @SerialName("eur_eligible") val eurEligible: Boolean = false,
    @SerialName("rating_avg") val ratingAvg: String? = null,
    @SerialName("rating_count") val ratingCount: Int = 0,
    @SerialName("products_count") val productsCount: Int = 0,
    @SerialName("vendor_username") val vendorUsername: String? = null,
    @SerialName("vendor_id") val vendorId: String? = null,
    @SerialName("created_at") val createdAt: String? = null,
)
