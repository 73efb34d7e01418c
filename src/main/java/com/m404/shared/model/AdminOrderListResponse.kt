/*
 * Carries one page of admin order summaries with its pagination, per-status counts read from the
 * status_counts key, and lists of statuses and currencies.
 */
package com.m404.shared.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every property has a default, so decoding fills any missing key with an empty collection or a
 * default PaginationDto.
 */
@Serializable
data class AdminOrderListResponse(
    val orders: List<AdminOrderSummaryDto> = emptyList(),
    val pagination: PaginationDto = PaginationDto(),
    @SerialName("status_counts")
    val statusCounts: Map<String, Int> = emptyMap(),
    val statuses: List<String> = emptyList(),
    val currencies: List<String> = emptyList(),
)
