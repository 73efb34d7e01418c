/*
 * Holds one category record for admin use, with snake_case JSON keys mapped to camelCase
 * properties through kotlinx.serialization.
 */
package com.m404.shared.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every property has a default, so JSON missing a key decodes to it (zero, empty, null parent,
 * active, no children) rather than failing.
 */
@Serializable
data class AdminCategoryDto(
    val id: Int = 0,
    val name: String = "",
    val slug: String = "",
    @SerialName("parent_id") val parentId: Int? = null,
    @SerialName("parent_name") val parentName: String? = null,
    @SerialName("sort_order") val sortOrder: Int = 0,
    @SerialName("product_count") val productCount: Int = 0,
    @SerialName("is_active") val isActive: Boolean = true,
    @SerialName("has_children") val hasChildren: Boolean = false,
)
