/*
 * Holds a ledger audit result for kotlinx serialization with snake_case JSON keys, and every field
 * has a default, so keys that are missing still decode.
 */
package com.m404.shared.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * totalDifference maps string keys to Double amounts, thresholdPercent falls back to 1.0, and
 * auditedAt stays null unless it is given.
 */
@Serializable
data class LedgerAuditSummaryDto(
    @SerialName("total_wallets") val totalWallets: Int = 0,
    @SerialName("discrepancies_found") val discrepanciesFound: Int = 0,
    @SerialName("total_difference") val totalDifference: Map<String, Double> = emptyMap(),
    @SerialName("threshold_percent") val thresholdPercent: Double = 1.0,
    @SerialName("audited_at") val auditedAt: String? = null
)
