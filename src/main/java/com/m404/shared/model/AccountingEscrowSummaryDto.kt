/*
 * Holds escrow counts and amounts for four states (holding, released, disputed and refunded), read
 * from and written to snake_case JSON keys.
 */
package com.m404.shared.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Each field has a zero default, so a key missing from the JSON decodes as zero instead of
 * failing.
 */
@Serializable
data class AccountingEscrowSummaryDto(
    @SerialName("holding_count")
    val holdingCount: Int = 0,
    @SerialName("holding_amount")
    val holdingAmount: Double = 0.0,
    @SerialName("released_count")
    val releasedCount: Int = 0,
    @SerialName("released_amount")
    val releasedAmount: Double = 0.0,
    @SerialName("disputed_count")
    val disputedCount: Int = 0,
    @SerialName("disputed_amount")
    val disputedAmount: Double = 0.0,
    @SerialName("refunded_count")
    val refundedCount: Int = 0,
    @SerialName("refunded_amount")
    val refundedAmount: Double = 0.0
)
