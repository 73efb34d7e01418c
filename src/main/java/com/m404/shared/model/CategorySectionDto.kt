package com.m404.shared.model

import kotlinx.serialization.Serializable

/** A category together with its products. */
@Serializable
data class CategorySectionDto(
    val category: CategorySummaryDto,
    val products: List<ProductSummaryDto> = emptyList(),
)
