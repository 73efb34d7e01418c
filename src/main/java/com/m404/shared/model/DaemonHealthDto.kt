/*
 * Serializable health report whose JSON key latency_ms maps to latencyMs, and whose details hold
 * free-form JSON values.
 */
package com.m404.shared.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement

/**
 * Absent fields decode as an unhealthy status, zero latency, empty details and no error.
 */
@Serializable
data class DaemonHealthDto(
    val status: String = "unhealthy",
    @SerialName("latency_ms") val latencyMs: Double = 0.0,
    val details: Map<String, JsonElement> = emptyMap(),
    val error: String? = null
)
