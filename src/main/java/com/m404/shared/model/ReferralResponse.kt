/*
 * Holds a referral summary decoded with kotlinx.serialization, mapping snake_case JSON keys onto
 * Kotlin properties, with earnings kept as string-to-string maps and a history list with optional
 * pagination.
 */
package com.m404.shared.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every property has a default, so a missing key decodes to an empty string, zero, an empty
 * collection or null pagination instead of failing.
 */
@Serializable
data class ReferralResponse(
    val code: String = "",

    @SerialName("total_referrals")
    val totalReferrals: Int = 0,

    @SerialName("qualified_referrals")
    val qualifiedReferrals: Int = 0,

    @SerialName("active_referrals")
    val activeReferrals: Int = 0,

    @SerialName("total_earnings")
    val totalEarnings: Map<String, String> = emptyMap(),

    @SerialName("monthly_earnings")
    val monthlyEarnings: Map<String, String> = emptyMap(),

    @SerialName("earnings_history")
    val earningsHistory: List<EarningEntryDto> = emptyList(),

    @SerialName("earnings_history_pagination")
    val earningsHistoryPagination: PaginationDto? = null
)
