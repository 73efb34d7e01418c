package com.m404.shared.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * A page of catalog products with its page bounds and total count.
 */
@Serializable
data class CatalogPaginatedProducts(
    val data: List<CatalogProductSummaryDto> = emptyList(),
    @SerialName("current_page") val currentPage: Int = 1,
    @SerialName("last_page") val lastPage: Int = 1,
    val total: Int = 0,
)
