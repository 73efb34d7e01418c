package com.m404.shared.model

import kotlinx.serialization.Serializable

/**
 * Vendor dispute list with its pagination and the list of dispute
 * statuses as `statuses`.
 */
@Serializable
data class VendorDisputeListResponse(
    val disputes: List<VendorDisputeDto> = emptyList(),
    val pagination: PaginationDto = PaginationDto(),
    val statuses: List<String> = emptyList(),
)
