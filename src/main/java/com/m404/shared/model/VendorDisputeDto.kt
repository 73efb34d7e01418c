/*
 * Holds one vendor dispute record for kotlinx.serialization, mapping snake_case keys onto Kotlin
 * properties.
 */
package com.m404.shared.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Only id must be present when decoding; any other missing key takes its default, so an absent
 * status reads as "" and an absent escrow amount as 0.0.
 */
@Serializable
public data class VendorDisputeDto(
    val id: String,
    val status: String = "",
    @SerialName("status_label") val statusLabel: String = "",
    val reason: String = "",
    @SerialName("reason_label") val reasonLabel: String = "",
    val description: String? = null,
    @SerialName("order_number") val orderNumber: String? = null,
    @SerialName("buyer_username") val buyerUsername: String? = null,
    @SerialName("escrow_amount") val escrowAmount: Double = 0.0,
    @SerialName("escrow_currency") val escrowCurrency: String = "",
    @SerialName("created_at") val createdAt: String = "",
    @SerialName("resolved_at") val resolvedAt: String? = null,
)
