/*
 * Serializable trend record holding a delta, a percent and a direction, which default to zero,
 * zero and flat.
 */
package com.m404.shared.model

import kotlinx.serialization.Serializable

@Serializable
data class TrendDto(
    val delta: Double = 0.0,
    val percent: Double = 0.0,
    val direction: String = "flat"
)
