package com.m404.shared.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Compact product view for the Admin Products list. Includes joined shop and category
 * names and ids.
 */
@Serializable
data class AdminProductSummaryDto(
    val id: String,
    val title: String,
    val slug: String,
    val price: Double = 0.0,
    @SerialName("display_price")
    val displayPrice: Double? = null,
    val stock: Int = 0,
    @SerialName("is_active")
    val isActive: Boolean = false,
    @SerialName("is_digital")
    val isDigital: Boolean = false,
    @SerialName("is_featured")
    val isFeatured: Boolean = false,
    @SerialName("featured_position")
    val featuredPosition: Int? = null,
    @SerialName("shop_name")
    val shopName: String? = null,
    @SerialName("shop_id")
    val shopId: String? = null,
    @SerialName("category_name")
    val categoryName: String? = null,
    @SerialName("category_id")
    val categoryId: String? = null,
    @SerialName("created_at")
    val createdAt: String? = null
)
