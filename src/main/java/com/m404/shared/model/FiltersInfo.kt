/*
 * Carries filter and sort choices decoded by kotlinx.serialization, with snake_case JSON keys
 * mapped through SerialName.
 */
package com.m404.shared.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Absent keys decode to empty lists rather than failing.
 */
@Serializable
data class FiltersInfo(
    @SerialName("ships_from_options")
    val shipsFromOptions: List<String> = emptyList(),
    @SerialName("type_options")
    val typeOptions: List<String> = emptyList(),
    @SerialName("sort_options")
    val sortOptions: List<SortOption> = emptyList(),
    val categories: List<CategoryTreeItem> = emptyList()
)
