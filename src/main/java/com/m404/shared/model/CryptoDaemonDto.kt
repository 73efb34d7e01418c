/*
 * Holds one daemon's health report as a kotlinx.serialization record, mapping snake_case JSON keys
 * onto its Kotlin properties.
 */
package com.m404.shared.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * A key missing from the input decodes to its default, so an empty object gives status "down",
 * zero latency and port, and null memory and uptime fields.
 */
@Serializable
data class CryptoDaemonDto(
    val status: String = "down",
    @SerialName("latency_ms") val latencyMs: Double = 0.0,
    val name: String = "",
    val port: Int = 0,
    val error: String? = null,
    @SerialName("memory_current_mb") val memoryCurrentMb: Int? = null,
    @SerialName("memory_high_mb") val memoryHighMb: Int? = null,
    @SerialName("memory_max_mb") val memoryMaxMb: Int? = null,
    @SerialName("memory_peak_mb") val memoryPeakMb: Int? = null,
    @SerialName("uptime_seconds") val uptimeSeconds: Long? = null,
)
