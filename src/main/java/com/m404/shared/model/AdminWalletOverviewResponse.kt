package com.m404.shared.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Fields: my_label, my_share, rates, commissions, escrows_holding, recent_transactions
 */
@Serializable
data class AdminWalletOverviewResponse(
    @SerialName("my_label") val myLabel: String = "",
    @SerialName("my_share") val myShare: String = "",
    val rates: Map<String, Double> = emptyMap(),
    val commissions: Map<String, CurrencySummaryDto> = emptyMap(),
    @SerialName("escrows_holding") val escrowsHolding: Map<String, CurrencySummaryDto> = emptyMap(),
    @SerialName("recent_transactions") val recentTransactions: List<AdminTransactionDto> = emptyList()
)
