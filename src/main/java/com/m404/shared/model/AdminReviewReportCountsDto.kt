package com.m404.shared.model

import kotlinx.serialization.Serializable

/**
 * Each count defaults to zero, so a field missing from decoded input reads as zero.
 */
@Serializable
data class AdminReviewReportCountsDto(
    val total: Int = 0,
    val pending: Int = 0,
    val reviewed: Int = 0,
    val dismissed: Int = 0,
    val actioned: Int = 0,
)
