/*
 * Serializable wallet entry: a currency, its balance and a second amount read from the balance_eur
 * key.
 */
package com.m404.shared.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Missing keys decode to an empty currency and zero balances.
 */
@Serializable
data class CommissionWalletDto(
    val currency: String = "",
    val balance: Double = 0.0,
    @SerialName("balance_eur")
    val balanceEur: Double = 0.0,
)
