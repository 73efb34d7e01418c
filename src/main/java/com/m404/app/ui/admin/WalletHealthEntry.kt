package com.m404.app.ui.admin

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement

// ── Wallet Health ─────────────────────────────────────────────────────────────

@Serializable
data class WalletHealthEntry(
    val status: String      = "unknown",
    val latency_ms: Double  = 0.0,
    val details: Map<String, kotlinx.serialization.json.JsonElement> = emptyMap(),
    val error: String?      = null,
)
