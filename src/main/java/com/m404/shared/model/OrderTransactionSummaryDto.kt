/*
 * Summarizes an order transaction's confirmation progress; missing JSON fields default to waiting,
 * zero confirmations, one required.
 */
package com.m404.shared.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class OrderTransactionSummaryDto(
    val status: String = "waiting",
    val confirmations: Int = 0,
    @SerialName("confirmations_required") val confirmationsRequired: Int = 1
)
