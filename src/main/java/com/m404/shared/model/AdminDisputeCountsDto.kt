/*
 * Serializable tally of disputes by status, where any JSON field that is absent decodes as zero.
 */
package com.m404.shared.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The underReview count is read and written under the JSON key "under_review".
 */
@Serializable
data class AdminDisputeCountsDto(
    val total: Int = 0,
    val open: Int = 0,
    @SerialName("under_review") val underReview: Int = 0,
    val resolved: Int = 0,
)
