package com.m404.shared.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * One user row in the admin user list; a missing id decodes as an empty string.
 */
@Serializable
data class AdminUserSummaryDto(
    val id: String = "",
    val username: String = "",
    val role: String = "",
    @SerialName("is_banned") val isBanned: Boolean = false,
    @SerialName("orders_count") val ordersCount: Int = 0,
    @SerialName("created_at") val createdAt: String? = null,
)
