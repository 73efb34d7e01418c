/*
 * Carries a review-creation outcome; every field has a default, so absent JSON keys still decode,
 * with success false.
 */
package com.m404.shared.model

import kotlinx.serialization.Serializable

@Serializable
data class CreateReviewResponse(
    val success: Boolean = false,
    val message: String? = null,
    val error: String? = null,
    val review: CreatedReviewDto? = null,
)
