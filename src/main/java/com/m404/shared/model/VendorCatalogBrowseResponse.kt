/*
 * Decodes a catalog browse reply whose paginated products are required, while categories, shops
 * and filters fall back to empty or null when absent.
 */
package com.m404.shared.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class VendorCatalogBrowseResponse(
    val products: CatalogPaginatedProducts,
    val categories: List<CatalogCategoryDto> = emptyList(),
    @SerialName("grossiste_shops")
    val grossisteShops: List<CatalogShopSummaryDto> = emptyList(),
    val filters: CatalogActiveFilters? = null
)
