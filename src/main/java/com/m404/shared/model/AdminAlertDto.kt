package com.m404.shared.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * One admin alert; a missing id decodes as an empty string. Severity is "critical", "warning" or
 * "info"; an alert about an order names it in orderId.
 */
@Serializable
data class AdminAlertDto(
    val id: String = "",
    val severity: String = "info",
    val title: String = "",
    val message: String = "",
    val details: String? = null,
    @SerialName("order_id") val orderId: String? = null,
    @SerialName("is_acknowledged") val isAcknowledged: Boolean = false,
    @SerialName("created_at") val createdAt: String? = null,
)
