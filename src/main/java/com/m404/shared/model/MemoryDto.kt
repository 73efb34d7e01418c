package com.m404.shared.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * An absent key decodes as 0.0, indistinguishable from a real zero.
 */
@Serializable
data class MemoryDto(
    @SerialName("usage_percent") val usagePercent: Double = 0.0,
)
