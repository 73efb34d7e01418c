/*
 * Serializable wrapper that nests one CatalogOrderDetailDto in its order property.
 */
package com.m404.shared.model

import kotlinx.serialization.Serializable

@Serializable
data class VendorCatalogOrderDetailResponse(
    val order: CatalogOrderDetailDto
)
