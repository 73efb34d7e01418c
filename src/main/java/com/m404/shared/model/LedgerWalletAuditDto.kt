/*
 * Serializable record of one wallet's audit, setting a recorded balance beside a calculated one,
 * with the gap between them, a discrepancy flag and a transaction count; @SerialName maps
 * snake_case JSON keys onto these properties.
 */
package com.m404.shared.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every property has a default, so JSON lacking any key still decodes, with username falling back
 * to "-" and currency to "BTC".
 */
@Serializable
data class LedgerWalletAuditDto(
    @SerialName("wallet_id") val walletId: String = "",
    @SerialName("user_id") val userId: String = "",
    val username: String = "-",
    val currency: String = "BTC",
    @SerialName("recorded_balance") val recordedBalance: Double = 0.0,
    @SerialName("calculated_balance") val calculatedBalance: Double = 0.0,
    val difference: Double = 0.0,
    @SerialName("has_discrepancy") val hasDiscrepancy: Boolean = false,
    @SerialName("transaction_count") val transactionCount: Int = 0,
)
