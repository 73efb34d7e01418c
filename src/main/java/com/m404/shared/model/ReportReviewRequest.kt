/*
 * Serializable request body carrying a report's reason and description, both required.
 */
package com.m404.shared.model

import kotlinx.serialization.Serializable

@Serializable
data class ReportReviewRequest(
    val reason: String,
    val description: String,
)
