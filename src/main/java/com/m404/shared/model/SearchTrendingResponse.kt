package com.m404.shared.model

import kotlinx.serialization.Serializable

/**
 * Shared contract for trending searches and trending products.
 * Top searches are plain strings.
 */
@Serializable
data class SearchTrendingResponse(
    val searches: List<String> = emptyList(),
    val products: List<TrendingProductDto> = emptyList(),
)
