/*
 * Describes one transaction as decoded by kotlinx.serialization, mapping snake_case JSON keys to
 * camelCase properties.
 */
package com.m404.shared.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Only id must be present in the input; absent txid, address and confirmedAt decode as null,
 * absent strings as empty and absent numbers as zero.
 */
@Serializable
data class TransactionDto(
    val id: String,
    val type: String = "",
    @SerialName("type_label") val typeLabel: String = "",
    val amount: Double = 0.0,
    val fee: Double = 0.0,
    val status: String = "",
    @SerialName("status_label") val statusLabel: String = "",
    val txid: String? = null,
    val address: String? = null,
    val confirmations: Int = 0,
    @SerialName("confirmations_required") val confirmationsRequired: Int = 0,
    @SerialName("created_at") val createdAt: String = "",
    @SerialName("confirmed_at") val confirmedAt: String? = null
)
