package com.m404.shared.model

import kotlinx.serialization.Serializable

// ── Wallet / Finance ─────────────────────────────────────────────────────────

@Serializable
data class WalletBalanceDto(
    val currency: String = "",
    val balance: Double = 0.0,
    val pending: Double = 0.0,
)
