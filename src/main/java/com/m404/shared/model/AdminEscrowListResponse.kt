/*
 * Serializable admin escrow listing: a page of summaries with paging, counts and status strings,
 * each defaulting to empty.
 */
package com.m404.shared.model

import kotlinx.serialization.Serializable

@Serializable
data class AdminEscrowListResponse(
    val escrows: List<AdminEscrowSummaryDto> = emptyList(),
    val pagination: PaginationDto = PaginationDto(),
    val counts: AdminEscrowCountsDto = AdminEscrowCountsDto(),
    val statuses: List<String> = emptyList(),
)
