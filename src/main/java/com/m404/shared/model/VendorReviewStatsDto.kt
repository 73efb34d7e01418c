/*
 * Holds a vendor's review counts and average, all defaulting to zero.
 */
package com.m404.shared.model

import kotlinx.serialization.Serializable

@Serializable
data class VendorReviewStatsDto(
    val total: Int = 0,
    val average: Double = 0.0,
    val unreplied: Int = 0,
)
