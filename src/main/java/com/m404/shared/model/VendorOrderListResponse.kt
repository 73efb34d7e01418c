package com.m404.shared.model

import kotlinx.serialization.Serializable

/**
 * Every field has a default, so an empty object decodes as no orders on a default page.
 */
@Serializable
data class VendorOrderListResponse(
    val orders: List<VendorOrderSummaryDto> = emptyList(),
    val pagination: PaginationDto = PaginationDto(),
    val statuses: List<String> = emptyList(),
)
