package com.m404.shared.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * One recent product of a shop in the admin shop detail; a missing id decodes as an empty string.
 */
@Serializable
data class AdminShopProductDto(
    val id: String = "",
    val title: String = "",
    val price: Double = 0.0,
    @SerialName("is_active") val isActive: Boolean = false,
    @SerialName("created_at") val createdAt: String? = null,
)
