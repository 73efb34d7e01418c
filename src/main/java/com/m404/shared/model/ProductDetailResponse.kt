/*
 * Pairs one product's details with related summaries; a missing related_products key decodes as an
 * empty list.
 */
package com.m404.shared.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class ProductDetailResponse(
    val product: ProductDetailDto,
    @SerialName("related_products") val relatedProducts: List<ProductSummaryDto> = emptyList(),
)
