/*
 * Carries one service's status for kotlinx.serialization JSON, mapping snake_case keys to
 * properties; absent keys take the defaults.
 */
package com.m404.shared.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Only status and latencyMs never hold null.
 */
@Serializable
data class ServiceStatusDto(
    val status: String = "unknown",
    @SerialName("latency_ms") val latencyMs: Double = 0.0,
    val version: String? = null,
    val connections: Int? = null,
    @SerialName("memory_used_mb") val memoryUsedMb: Double? = null,
    @SerialName("connected_clients") val connectedClients: Int? = null,
    val error: String? = null
)
