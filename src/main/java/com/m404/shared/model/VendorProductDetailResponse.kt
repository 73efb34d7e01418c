/*
 * Vendor product detail payload with category summaries and grossiste flag.
 */
package com.m404.shared.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Only product is required when decoding; other keys default.
 */
@Serializable
data class VendorProductDetailResponse(
    val product: VendorProductDetailDto,
    val categories: List<CategorySummaryDto> = emptyList(),
    @SerialName("is_grossiste") val isGrossiste: Boolean = false,
)
