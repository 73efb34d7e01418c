package com.m404.shared.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Wholesale shop shown at the top of its catalog page.
 */
@Serializable
data class CatalogShopDetailDto(
    val id: String,
    val name: String = "",
    val slug: String = "",
    val description: String? = null,
    @SerialName("is_vacation") val isVacation: Boolean = false,
    @SerialName("products_count") val productsCount: Int = 0,
)
