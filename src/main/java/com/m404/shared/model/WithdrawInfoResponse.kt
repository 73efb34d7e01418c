package com.m404.shared.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Withdrawal info for a currency.
 */
@Serializable
data class WithdrawInfoResponse(
    val currency: String,
    val balance: Double = 0.0,
    @SerialName("balance_eur") val balanceEur: Double = 0.0,
    /** Estimated withdrawal fee */
    @SerialName("estimated_fee") val estimatedFee: Double = 0.0,
    /** Current exchange rate */
    val rate: Double = 0.0,
    /** Whether user has 2FA enabled */
    @SerialName("has_2fa") val has2fa: Boolean = false,
    /** Auto-withdraw threshold in EUR */
    @SerialName("auto_threshold_eur") val autoThresholdEur: Double = 500.0,
    /** Equivalent threshold in crypto */
    @SerialName("auto_threshold_crypto") val autoThresholdCrypto: Double = 0.0,
    /** Minimum withdrawal amount */
    @SerialName("min_withdrawal") val minWithdrawal: Double = 0.0001
)
