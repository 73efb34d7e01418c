package com.m404.shared.model

import kotlinx.serialization.Serializable

/**
 * Create/update body for an admin category. Property names are already the snake_case JSON keys;
 * a null slug lets the server derive one from the name.
 */
@Serializable
data class AdminCategoryRequest(
    val name: String,
    val slug: String? = null,
    val parent_id: Int? = null,
    val sort_order: Int = 0,
    val is_active: Boolean = true,
)
