/*
 * Describes one withdrawal request for kotlinx.serialization, mapping snake_case JSON keys onto
 * Kotlin properties.
 */
package com.m404.shared.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Only id must be present; absent amounts decode as 0.0, absent strings as empty, and txid,
 * rejection reason, EUR value and processing time as null.
 */
@Serializable
data class WithdrawalRequestDto(
    val id: String,
    val amount: Double = 0.0,
    val fee: Double = 0.0,
    @SerialName("net_amount") val netAmount: Double = 0.0,
    val address: String = "",
    val status: String = "",
    @SerialName("status_label") val statusLabel: String = "",
    val txid: String? = null,
    @SerialName("rejection_reason") val rejectionReason: String? = null,
    @SerialName("eur_value") val eurValue: Double? = null,
    @SerialName("created_at") val createdAt: String = "",
    @SerialName("processed_at") val processedAt: String? = null
)
