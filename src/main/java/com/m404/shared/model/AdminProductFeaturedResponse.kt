/*
 * Result of an admin product featured request; snake_case JSON keys map to the flag and position,
 * and the position stays null when absent.
 */
package com.m404.shared.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class AdminProductFeaturedResponse(
    val success: Boolean = false,
    val message: String = "",
    @SerialName("is_featured") val isFeatured: Boolean = false,
    @SerialName("featured_position") val featuredPosition: Int? = null
)
