/*
 * Serializable admin FAQ action result; success defaults to false, item to null.
 */
package com.m404.shared.model

import kotlinx.serialization.Serializable

@Serializable
data class AdminFaqActionResponse(
    val success: Boolean = false,
    val message: String = "",
    val item: AdminFaqItemDto? = null,
)
