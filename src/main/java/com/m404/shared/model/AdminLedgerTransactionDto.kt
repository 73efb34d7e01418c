/*
 * Carries one admin ledger transaction decoded from JSON by kotlinx.serialization, mapping
 * snake_case keys onto its properties.
 */
package com.m404.shared.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Only id has no default, so JSON without it fails to decode; any other missing key takes its
 * default, such as "-" for username.
 */
@Serializable
data class AdminLedgerTransactionDto(
    val id: String,
    val type: String = "",
    @SerialName("type_label") val typeLabel: String = "",
    val amount: Double = 0.0,
    val currency: String = "BTC",
    @SerialName("eur_value") val eurValue: Double = 0.0,
    val status: String = "",
    @SerialName("status_label") val statusLabel: String = "",
    val username: String = "-",
    @SerialName("user_id") val userId: String? = null,
    val note: String? = null,
    val txid: String? = null,
    @SerialName("created_at") val createdAt: String? = null
)
