/*
 * Carries one order's admin detail as a serializable payload: the order plus its items, status
 * history, escrows, allowed next statuses, an optional deposit address and transactions.
 */
package com.m404.shared.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Only order is required when decoding; every other field falls back to an empty list or null, and
 * three properties map to snake_case keys through SerialName.
 */
@Serializable
data class AdminOrderDetailResponse(
    val order: AdminOrderDetailDto,
    val items: List<AdminOrderItemDto> = emptyList(),
    @SerialName("status_history") val statusHistory: List<AdminOrderStatusHistoryDto> = emptyList(),
    val escrows: List<AdminOrderEscrowDto> = emptyList(),
    @SerialName("allowed_status_transitions") val allowedStatusTransitions: List<String> = emptyList(),
    @SerialName("deposit_address") val depositAddress: String? = null,
    val transactions: List<AdminOrderTransactionDto> = emptyList()
)
