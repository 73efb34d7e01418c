/*
 * Serializable parent id and name, each falling back to a default when absent.
 */
package com.m404.shared.model

import kotlinx.serialization.Serializable

@Serializable
data class AdminCategoryParentDto(
    val id: Int = 0,
    val name: String = "",
)
