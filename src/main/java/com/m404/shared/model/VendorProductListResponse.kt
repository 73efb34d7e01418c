/*
 * Paginated vendor product list with category summaries and grossiste flag.
 */
package com.m404.shared.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every field has a default, so absent keys still decode.
 */
@Serializable
data class VendorProductListResponse(
    val products: VendorPaginatedProducts = VendorPaginatedProducts(),
    val categories: List<CategorySummaryDto> = emptyList(),
    @SerialName("is_grossiste") val isGrossiste: Boolean = false,
)
