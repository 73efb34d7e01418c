/*
 * Carries a page of order summaries with paging data, a hidden-cancelled count and status strings,
 * decoded with kotlinx.serialization.
 */
package com.m404.shared.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Defaults let absent JSON keys decode as empty lists, default paging or zero.
 */
@Serializable
data class OrderListResponse(
    val orders: List<OrderSummaryDto> = emptyList(),
    val pagination: PaginationDto = PaginationDto(),
    @SerialName("hidden_cancelled_count")
    val hiddenCancelledCount: Int = 0,
    val statuses: List<String> = emptyList(),
)
