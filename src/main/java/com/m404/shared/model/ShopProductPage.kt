package com.m404.shared.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * A page of one shop's products with its page bounds; every field has a default.
 */
@Serializable
data class ShopProductPage(
    val data: List<ShopProductDto> = emptyList(),
    @SerialName("current_page") val currentPage: Int = 1,
    @SerialName("last_page") val lastPage: Int = 1,
)
