/*
 * Decodes one catalog product's details with related product summaries; a missing related_products
 * key becomes an empty list.
 */
package com.m404.shared.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class VendorCatalogProductResponse(
    val product: CatalogProductDetailDto,
    @SerialName("related_products")
    val relatedProducts: List<CatalogProductSummaryDto> = emptyList(),
)
