/*
 * Serializable app health snapshot that maps snake_case JSON keys onto camelCase properties,
 * decoding any absent metric as zero.
 */
package com.m404.shared.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class AppHealthDto(
    @SerialName("active_sessions")
    val activeSessions: Int = 0,
    @SerialName("cache_hit_rate")
    val cacheHitRate: Double = 0.0,
    @SerialName("log_size_mb")
    val logSizeMb: Double = 0.0,
    @SerialName("storage_used_mb")
    val storageUsedMb: Double = 0.0
)
