package com.m404.shared.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Shop details together with a page of its products, its recent reviews
 * and its rating distribution.
 */
@Serializable
data class ShopDetailResponse(
    val shop: ShopFullDto,
    val products: ShopProductPage = ShopProductPage(),
    @SerialName("recent_reviews") val recentReviews: List<ReviewDto> = emptyList(),
    @SerialName("rating_distribution") val ratingDistribution: Map<String, Int> = emptyMap(),
)
