/*
 * Pairs one page of admin user summaries with its pagination; absent keys fall back to the
 * defaults.
 */
package com.m404.shared.model

import kotlinx.serialization.Serializable

@Serializable
data class AdminUserListResponse(
    val users: List<AdminUserSummaryDto> = emptyList(),
    val pagination: PaginationDto = PaginationDto()
)
