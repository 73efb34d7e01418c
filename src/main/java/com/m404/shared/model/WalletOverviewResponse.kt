package com.m404.shared.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Overview of the user's wallets.
 *
 * @property wallets Map of key to wallet summary.
 * @property totalEur Total balance in euros.
 * @property canWithdraw True if withdrawals are allowed.
 */
@Serializable
data class WalletOverviewResponse(
    val wallets: Map<String, WalletSummaryDto> = emptyMap(),
    @SerialName("total_eur") val totalEur: Double = 0.0,
    @SerialName("can_withdraw") val canWithdraw: Boolean = false,
)
