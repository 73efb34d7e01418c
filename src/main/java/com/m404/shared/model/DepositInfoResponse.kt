/*
 * Deposit details for one currency, decoded from JSON whose snake_case keys are mapped to
 * properties through SerialName.
 */
package com.m404.shared.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Only currency is required; absent keys take their defaults, e.g. a missing
 * confirmations_required becomes 6.
 */
@Serializable
data class DepositInfoResponse(
    val currency: String,
    val address: String = "",
    @SerialName("qr_uri") val qrUri: String = "",
    @SerialName("confirmations_required") val confirmationsRequired: Int = 6,
    val tips: List<String> = emptyList(),
    val balance: Double = 0.0,
    @SerialName("balance_eur") val balanceEur: Double = 0.0,
    val rate: Double = 0.0
)
