package com.m404.shared.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

// ─── Cart ───────────────────────────────────────────────────────────────

@Serializable
data class CartSummaryDto(
    @SerialName("shop_groups")    val shopGroups: List<ShopGroupDto> = emptyList(),
    val subtotal: Double = 0.0,
    @SerialName("total_items")    val totalItems: Int = 0,
    @SerialName("expires_at")     val expiresAt: String? = null,
    @SerialName("is_digital_cart") val isDigitalCart: Boolean = false
)
