package com.m404.shared.model

import kotlinx.serialization.Serializable

// ── Dispute Checker ─────────────────────────────────────────────────────────

@Serializable data class DisputeCheckResponse(
    val eligible: Boolean = false,
    val error: String? = null,
    val order: DisputeOrderDto? = null,
    val shop: DisputeShopDto? = null,
    val escrow: DisputeEscrowDto? = null,
    val reasons: Map<String, String> = emptyMap()
)
