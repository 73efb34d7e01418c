package com.m404.shared.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Create/update body for a vendor promo code; nulls clear the optional limits.
 */
@Serializable
data class VendorPromoStoreRequest(
    val code: String,
    val type: String,
    val value: Double,
    @SerialName("min_order_amount") val minOrderAmount: Double?,
    @SerialName("max_discount") val maxDiscount: Double?,
    @SerialName("applies_to") val appliesTo: String,
    @SerialName("usage_limit") val usageLimit: Int?,
    @SerialName("usage_per_user") val usagePerUser: Int,
    @SerialName("starts_at") val startsAt: String,
    @SerialName("expires_at") val expiresAt: String?,
    @SerialName("is_active") val isActive: Boolean,
)
