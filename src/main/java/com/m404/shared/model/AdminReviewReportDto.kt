/*
 * Holds one report filed against a review, decoded by kotlinx.serialization from snake_case JSON
 * keys via SerialName, with the review itself optionally embedded.
 */
package com.m404.shared.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Only id is required; every other key may be absent from the JSON, and a missing reporter name
 * decodes as "-" rather than null.
 */
@Serializable
data class AdminReviewReportDto(
    val id: String,
    val reason: String = "",
    @SerialName("reason_label") val reasonLabel: String = "",
    val description: String? = null,
    val status: String = "",
    @SerialName("status_label") val statusLabel: String = "",
    @SerialName("reported_by_username") val reportedByUsername: String = "-",
    @SerialName("reviewed_by_username") val reviewedByUsername: String? = null,
    @SerialName("created_at") val createdAt: String? = null,
    @SerialName("reviewed_at") val reviewedAt: String? = null,
    val review: AdminReviewEmbeddedDto? = null,
)
