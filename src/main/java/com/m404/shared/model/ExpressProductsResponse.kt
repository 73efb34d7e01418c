/*
 * Wraps a page of products with optional filters for JSON serialization.
 */
package com.m404.shared.model

import kotlinx.serialization.Serializable

/**
 * Every field has a default, so missing keys still decode.
 */
@Serializable
data class ExpressProductsResponse(
    val products: List<ExpressProductDto> = emptyList(),
    val pagination: PaginationDto = PaginationDto(),
    val filters: ExpressFiltersInfo? = null
)
