/*
 * Carries one withdrawal's details, decoded from JSON whose snake_case keys map to properties.
 */
package com.m404.shared.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Only id must be present; absent keys fall back to zero, empty or false defaults.
 */
@Serializable
data class WithdrawResponseDetail(
    val id: String,
    val amount: Double = 0.0,
    val fee: Double = 0.0,
    @SerialName("net_amount") val netAmount: Double = 0.0,
    val status: String = "",
    @SerialName("status_label") val statusLabel: String = "",
    @SerialName("needs_review") val needsReview: Boolean = false,
)
