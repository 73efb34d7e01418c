/*
 * Carries promotion usage statistics decoded through kotlinx.serialization from snake_case keys,
 * with a default for every field, so missing keys yield zero, empty or null.
 */
package com.m404.shared.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Only remainingUses defaults to null, so an absent value stays distinct from zero.
 */
@Serializable
data class VendorPromoStatsDto(
    @SerialName("total_usages") val totalUsages: Int = 0,
    @SerialName("total_discount") val totalDiscount: Double = 0.0,
    @SerialName("unique_users") val uniqueUsers: Int = 0,
    @SerialName("average_discount") val averageDiscount: Double = 0.0,
    @SerialName("remaining_uses") val remainingUses: Int? = null,
    @SerialName("usages_by_day") val usagesByDay: Map<String, Int> = emptyMap(),
)
