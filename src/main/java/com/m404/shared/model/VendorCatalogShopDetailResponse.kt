/*
 * Pairs a shop's details with paginated products; both keys are required when decoding.
 */
package com.m404.shared.model

import kotlinx.serialization.Serializable

@Serializable
data class VendorCatalogShopDetailResponse(
    val shop: CatalogShopDetailDto,
    val products: CatalogPaginatedProducts,
)
