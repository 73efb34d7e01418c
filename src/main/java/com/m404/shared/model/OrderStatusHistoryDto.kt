/*
 * Carries one entry of an order's status history, mapping snake_case JSON keys to camelCase
 * fields.
 */
package com.m404.shared.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class OrderStatusHistoryDto(
    val status: String? = null,
    val reason: String? = null,
    @SerialName("changed_by") val changedBy: OrderUserRefDto? = null,
    @SerialName("created_at") val createdAt: String = ""
)
