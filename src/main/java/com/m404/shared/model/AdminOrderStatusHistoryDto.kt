package com.m404.shared.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * One status change of an admin order; a missing status decodes as an empty string.
 */
@Serializable
data class AdminOrderStatusHistoryDto(
    val status: String = "",
    val reason: String? = null,
    @SerialName("changed_by") val changedBy: String? = null,
    @SerialName("created_at") val createdAt: String? = null,
)
