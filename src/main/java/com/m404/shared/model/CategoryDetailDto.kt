/*
 * Serializable category model; a breadcrumb absent from input decodes as an empty list.
 */
package com.m404.shared.model

import kotlinx.serialization.Serializable

@Serializable
data class CategoryDetailDto(
    val id: Int,
    val name: String,
    val slug: String,
    val breadcrumb: List<CategorySummaryDto> = emptyList(),
)
