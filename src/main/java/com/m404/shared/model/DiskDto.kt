/*
 * Holds disk capacity and usage figures, mapping snake_case JSON keys onto Kotlin properties for
 * kotlinx serialization.
 */
package com.m404.shared.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every field defaults to 0.0, so JSON missing any key still decodes.
 */
@Serializable
data class DiskDto(
    @SerialName("total_gb")       val totalGb: Double = 0.0,
    @SerialName("used_gb")        val usedGb: Double = 0.0,
    @SerialName("free_gb")        val freeGb: Double = 0.0,
    @SerialName("usage_percent")  val usagePercent: Double = 0.0
)
