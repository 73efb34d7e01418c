/*
 * Review action reply; missing keys decode to false and an empty message.
 */
package com.m404.shared.model

import kotlinx.serialization.Serializable

@Serializable
data class AdminReviewActionResponse(
    val success: Boolean = false,
    val message: String = ""
)
