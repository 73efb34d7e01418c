package com.m404.shared.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Promo code owned by the vendor; only id and code are required.
 */
@Serializable
data class VendorPromoDto(
    val id: String,
    val code: String,
    val type: String = "percentage",
    val value: Double = 0.0,
    @SerialName("min_order_amount") val minOrderAmount: Double? = null,
    @SerialName("max_discount") val maxDiscount: Double? = null,
    @SerialName("applies_to") val appliesTo: String = "all",
    @SerialName("usage_limit") val usageLimit: Int? = null,
    @SerialName("usage_per_user") val usagePerUser: Int = 1,
    @SerialName("starts_at") val startsAt: String? = null,
    @SerialName("expires_at") val expiresAt: String? = null,
    @SerialName("is_active") val isActive: Boolean = true,
)
