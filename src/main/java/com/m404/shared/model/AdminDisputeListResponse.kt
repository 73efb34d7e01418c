/*
 * Holds one page of admin dispute summaries, with pagination, counts and status names.
 */
package com.m404.shared.model

import kotlinx.serialization.Serializable

/**
 * Every property has a default, so decoding accepts JSON missing any key.
 */
@Serializable
data class AdminDisputeListResponse(
    val disputes: List<AdminDisputeSummaryDto> = emptyList(),
    val pagination: PaginationDto = PaginationDto(),
    val counts: AdminDisputeCountsDto = AdminDisputeCountsDto(),
    val statuses: List<String> = emptyList()
)
