/*
 * Request body carrying the category order; items has no default, so it must be present.
 */
package com.m404.shared.model

import kotlinx.serialization.Serializable

@Serializable
data class AdminCategoryReorderRequest(
    val items: List<AdminCategoryReorderItem>,
)
