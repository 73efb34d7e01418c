/*
 * Holds withdrawal totals and per-wallet balances for a serialized accounting summary.
 */
package com.m404.shared.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * All fields have defaults, so absent JSON keys decode as 0.0 or an empty list.
 */
@Serializable
data class AccountingWalletSummaryDto(
    @SerialName("total_withdrawn") val totalWithdrawn: Double = 0.0,
    @SerialName("pending_withdrawals") val pendingWithdrawals: Double = 0.0,
    @SerialName("current_balances") val currentBalances: List<WalletBalanceDto> = emptyList()
)
