/*
 * Serializable commission settings: a rate, two flags and a list of per-currency wallets.
 */
package com.m404.shared.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every property has a default, so JSON with missing keys still decodes; a missing rate becomes
 * 0.15.
 */
@Serializable
data class CommissionInfoDto(
    val rate: Double = 0.15,
    @SerialName("has_cash_zones")
    val hasCashZones: Boolean = false,
    val wallets: List<CommissionWalletDto> = emptyList(),
    @SerialName("has_sufficient_balance")
    val hasSufficientBalance: Boolean = true,
)
