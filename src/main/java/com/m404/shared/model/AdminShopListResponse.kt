package com.m404.shared.model

import kotlinx.serialization.Serializable

/**
 * Both fields have defaults, so a response missing either key still decodes.
 */
@Serializable
data class AdminShopListResponse(
    val shops: List<AdminShopSummaryDto> = emptyList(),
    val pagination: PaginationDto = PaginationDto(),
)
