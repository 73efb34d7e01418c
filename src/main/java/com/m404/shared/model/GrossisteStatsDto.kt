package com.m404.shared.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Stats agrégées d'un grossiste sur l'utilisation des paliers de prix.
 */
@Serializable
data class GrossisteStatsDto(
    @SerialName("tier_usage_rate") val tierUsageRate: Double = 0.0,
    @SerialName("avg_tier_discount") val avgTierDiscount: Double = 0.0,
    @SerialName("popular_tier_thresholds") val popularTierThresholds: List<Int> = emptyList(),
    @SerialName("avg_order_quantity") val avgOrderQuantity: Double = 0.0
)
