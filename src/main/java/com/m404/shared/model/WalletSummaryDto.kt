/*
 * Carries a wallet's balance, pending amount, euro balance and rate as a serializable value.
 */
package com.m404.shared.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Absent keys decode as 0.0; balanceEur uses the serialized key balance_eur.
 */
@Serializable
data class WalletSummaryDto(
    val balance: Double = 0.0,
    val pending: Double = 0.0,
    @SerialName("balance_eur") val balanceEur: Double = 0.0,
    val rate: Double = 0.0,
)
