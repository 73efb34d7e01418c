/*
 * Holds review reports with pagination, counts and statuses; defaults let missing JSON keys
 * decode.
 */
package com.m404.shared.model

import kotlinx.serialization.Serializable

@Serializable
data class AdminReviewReportListResponse(
    val reports: List<AdminReviewReportDto> = emptyList(),
    val pagination: PaginationDto = PaginationDto(),
    val counts: AdminReviewReportCountsDto = AdminReviewReportCountsDto(),
    val statuses: List<String> = emptyList()
)
