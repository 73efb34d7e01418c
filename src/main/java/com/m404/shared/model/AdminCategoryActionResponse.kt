/*
 * Holds an admin category action's outcome; every field has a default, so missing JSON keys still
 * decode.
 */
package com.m404.shared.model

import kotlinx.serialization.Serializable

@Serializable
data class AdminCategoryActionResponse(
    val success: Boolean = false,
    val message: String = "",
    val category: AdminCategoryDto? = null
)
