/*
 * Bundles one page of admin ticket summaries with pagination, counts and status names.
 */
package com.m404.shared.model

import kotlinx.serialization.Serializable

@Serializable
data class AdminTicketListResponse(
    val tickets: List<AdminTicketSummaryDto> = emptyList(),
    val pagination: PaginationDto = PaginationDto(),
    val counts: AdminTicketCountsDto = AdminTicketCountsDto(),
    val statuses: List<String> = emptyList(),
)
