package com.m404.shared.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * A page of products with its page bounds; every field has a default.
 */
@Serializable
data class PaginatedProducts(
    val data: List<ProductSummaryDto> = emptyList(),
    @SerialName("current_page") val currentPage: Int = 1,
    @SerialName("last_page") val lastPage: Int = 1,
    val total: Int = 0,
)
