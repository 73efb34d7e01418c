/*
 * Serializable payload of one category list and two product lists, keyed by snake_case JSON names.
 */
package com.m404.shared.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Absent keys decode to empty lists.
 */
@Serializable
data class HomeResponse(
    @SerialName("featured_categories") val featuredCategories: List<HomeCategoryDto> = emptyList(),
    @SerialName("recent_products") val recentProducts: List<HomeProductDto> = emptyList(),
    @SerialName("popular_products") val popularProducts: List<HomeProductDto> = emptyList()
)
