/*
 * Category id and name; both are required, having no defaults.
 */
package com.m404.shared.model

import kotlinx.serialization.Serializable

@Serializable
data class AdminProductCategoryDto(
    val id: String,
    val name: String,
)
