/*
 * Bundles one dispute's details with its order, shop, escrow and messages into a single
 * serializable response.
 */
package com.m404.shared.model

import kotlinx.serialization.Serializable

/**
 * When decoding, a missing messages field falls back to an empty list; the other four are
 * required.
 */
@Serializable
data class VendorDisputeDetailResponse(
    val dispute: VendorDisputeDetailDto,
    val order: VendorDisputeOrderDto,
    val shop: VendorDisputeShopDto,
    val escrow: VendorDisputeEscrowDto,
    val messages: List<VendorDisputeMessageDto> = emptyList(),
)
