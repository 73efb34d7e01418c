package com.m404.shared.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Express filters info: [sortOptions] and [categories].
 */
@Serializable
data class ExpressFiltersInfo(
    @SerialName("sort_options") val sortOptions: List<SortOption> = emptyList(),
    val categories: List<CategoryTreeItem> = emptyList(),
)
