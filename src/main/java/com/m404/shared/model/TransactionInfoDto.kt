/*
 * Carries one transaction's id, amount, status and confirmation counts as a kotlinx.serialization
 * model.
 */
package com.m404.shared.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Fields missing from decoded JSON take these defaults; confirmationsRequired maps to the
 * snake_case key.
 */
@Serializable
data class TransactionInfoDto(
    val txid: String? = null,
    val amount: Double = 0.0,
    val status: String = "waiting",
    val confirmations: Int = 0,
    @SerialName("confirmations_required") val confirmationsRequired: Int = 1
)
