/*
 * Holds one page of admin product summaries with pagination and categories; any omitted JSON key
 * decodes to these defaults.
 */
package com.m404.shared.model

import kotlinx.serialization.Serializable

@Serializable
data class AdminProductListResponse(
    val products: List<AdminProductSummaryDto> = emptyList(),
    val pagination: PaginationDto = PaginationDto(),
    val categories: List<AdminProductCategoryDto> = emptyList(),
)
