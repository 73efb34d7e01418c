/*
 * Holds one withdrawal decoded from JSON by kotlinx.serialization, with amounts, address, status,
 * optional review and processing times, and timeline steps.
 */
package com.m404.shared.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Only id must be present; any other missing key takes its default, so an absent fee decodes as
 * 0.0 and an absent txid as null, while SerialName maps snake_case keys.
 */
@Serializable
data class WithdrawalDetailResponse(
    val id: String,
    val currency: String = "",
    val amount: Double = 0.0,
    val fee: Double = 0.0,
    @SerialName("net_amount") val netAmount: Double = 0.0,
    val address: String = "",
    val status: String = "",
    @SerialName("status_label") val statusLabel: String = "",
    val txid: String? = null,
    @SerialName("rejection_reason") val rejectionReason: String? = null,
    @SerialName("created_at") val createdAt: String = "",
    @SerialName("admin_reviewed_at") val adminReviewedAt: String? = null,
    @SerialName("processed_at") val processedAt: String? = null,
    @SerialName("eur_value") val eurValue: Double = 0.0,
    val rate: Double = 0.0,
    @SerialName("needs_review") val needsReview: Boolean = false,
    val timeline: List<TimelineStepDto> = emptyList(),
)
