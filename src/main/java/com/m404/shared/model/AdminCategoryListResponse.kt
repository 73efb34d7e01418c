/*
 * Serializable payload of categories plus parent options; missing lists decode as empty.
 */
package com.m404.shared.model

import kotlinx.serialization.Serializable

@Serializable
data class AdminCategoryListResponse(
    val categories: List<AdminCategoryDto> = emptyList(),
    val parents: List<AdminCategoryParentDto> = emptyList(),
)
