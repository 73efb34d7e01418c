/*
 * Models a product-listing response: a paginated product page plus featured items, category
 * sections, filter info, and the search query, category and fuzzy-match flag.
 */
package com.m404.shared.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every property has a default, so kotlinx.serialization treats each JSON key as optional and
 * fills absent ones with empty, null or false.
 */
@Serializable
data class ProductListResponse(
    val products: PaginatedProducts = PaginatedProducts(),
    @SerialName("featured_products") val featuredProducts: List<ProductSummaryDto> = emptyList(),
    @SerialName("category_sections") val categorySections: List<CategorySectionDto> = emptyList(),
    val filters: FiltersInfo = FiltersInfo(),
    val query: String? = null,
    val category: CategoryDetailDto? = null,
    @SerialName("fuzzy_match") val fuzzyMatch: Boolean = false,
)
