/*
 * Holds one ledger row for kotlinx.serialization; every field has a default, so absent keys decode
 * to empty, zero or null.
 */
package com.m404.shared.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Only orderId and runningBalance are read from and written to renamed snake_case keys.
 */
@Serializable
data class LedgerEntryDto(
    val date: String = "",
    val type: String = "",
    val description: String = "",
    val amount: Double = 0.0,
    val currency: String = "",
    val reference: String? = null,
    @SerialName("order_id") val orderId: String? = null,
    @SerialName("running_balance") val runningBalance: Double? = null,
)
