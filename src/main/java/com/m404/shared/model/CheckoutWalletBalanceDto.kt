/*
 * Checkout wallet balance as two amounts; either JSON key, when absent, decodes as 0.0.
 */
package com.m404.shared.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class CheckoutWalletBalanceDto(
    val available: Double = 0.0,
    @SerialName("available_eur") val availableEur: Double = 0.0
)
