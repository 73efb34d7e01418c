/*
 * Holds three integer escrow counts that kotlinx.serialization can encode and decode.
 */
package com.m404.shared.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Missing keys decode as zero, and releasedThisMonth uses the snake_case key released_this_month.
 */
@Serializable
data class VendorEscrowSummaryDto(
    val holding: Int = 0,
    @SerialName("released_this_month") val releasedThisMonth: Int = 0,
    val disputed: Int = 0
)
