/*
 * Models one transaction record that kotlinx.serialization maps to and from JSON, keeping raw
 * amount, fee and status values next to ready-made label and formatted-amount strings.
 */
package com.m404.shared.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Only id must be present when decoding. Any other missing key falls back to its default of empty
 * text, zero or null. SerialName ties the snake_case JSON keys to the camelCase properties.
 */
@Serializable
data class AdminOrderTransactionDto(
    val id: String,
    val type: String = "",
    @SerialName("type_label") val typeLabel: String = "",
    val amount: Double = 0.0,
    @SerialName("formatted_amount") val formattedAmount: String = "",
    val fee: Double = 0.0,
    val status: String = "",
    @SerialName("status_label") val statusLabel: String = "",
    val txid: String? = null,
    val address: String? = null,
    val confirmations: Int? = null,
    @SerialName("confirmations_required") val confirmationsRequired: Int? = null,
    val currency: String? = null,
    @SerialName("confirmed_at") val confirmedAt: String? = null,
    @SerialName("created_at") val createdAt: String? = null
)
