/*
 * Holds one decoded queue status; every field has a default, so JSON that lacks any key still
 * decodes.
 */
package com.m404.shared.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class QueueStatusDto(
    val status: String = "unknown",
    @SerialName("pending_jobs") val pendingJobs: Int = 0,
    @SerialName("failed_jobs") val failedJobs: Int = 0,
    val workers: Int = 0,
    val error: String? = null
)
