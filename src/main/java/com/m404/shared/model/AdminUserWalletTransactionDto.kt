package com.m404.shared.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Транзакция из кошелька.
 */
@Serializable
data class AdminUserWalletTransactionDto(
    val id: String,
    val type: String,
    @SerialName("type_label")
    val typeLabel: String,
    val amount: Double = 0.0,
    @SerialName("formatted_amount")
    val formattedAmount: String = "",
    val fee: Double = 0.0,
    val status: String,
    @SerialName("status_label")
    val statusLabel: String,
    val txid: String? = null,
    val address: String? = null,
    val currency: String,
    @SerialName("order_id")
    val orderId: String? = null,
    val confirmations: Int? = null,
    @SerialName("confirmations_required")
    val confirmationsRequired: Int? = null,
    @SerialName("confirmed_at")
    val confirmedAt: String? = null,
    @SerialName("created_at")
    val createdAt: String? = null
)
