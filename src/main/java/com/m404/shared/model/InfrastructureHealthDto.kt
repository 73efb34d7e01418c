/*
 * Serializable status record decoded from snake_case JSON keys.
 */
package com.m404.shared.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * All fields default, so an empty object decodes as unavailable.
 */
@Serializable
data class InfrastructureHealthDto(
    val available: Boolean = false,
    val services: Map<String, String> = emptyMap(),
    @SerialName("checked_at") val checkedAt: String? = null,
    @SerialName("failed_jobs") val failedJobs: Int = 0
)
