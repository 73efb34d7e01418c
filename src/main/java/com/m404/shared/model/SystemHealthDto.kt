/*
 * Maps a JSON health snapshot of CPU use, load averages, memory, disk, uptime and runtime versions
 * onto Kotlin properties, using snake_case names on the wire.
 */
package com.m404.shared.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every property has a default, so a payload that leaves any field out still decodes.
 */
@Serializable
data class SystemHealthDto(
    @SerialName("cpu_usage_percent") val cpuUsagePercent: Double = 0.0,
    @SerialName("load_average") val loadAverage: List<Double> = emptyList(),
    val memory: MemoryDto = MemoryDto(),
    val disk: DiskDto = DiskDto(),
    @SerialName("uptime_seconds") val uptimeSeconds: Long = 0L,
    @SerialName("php_version") val phpVersion: String = "",
    @SerialName("laravel_version") val laravelVersion: String = "",
)
