/*
 * Serializable bundle of one dispute with its order, shop, escrow and messages; messages default
 * to an empty list when missing.
 */
package com.m404.shared.model

import kotlinx.serialization.Serializable

@Serializable
data class DisputeDetailResponse(
    val dispute: DisputeFullDto,
    val order: DisputeOrderDto,
    val shop: DisputeShopDto,
    val escrow: DisputeEscrowDto,
    val messages: List<DisputeMessageDto> = emptyList(),
)
