package com.m404.shared.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Dispute header seen by the vendor; can_add_message decides whether replies are allowed.
 */
@Serializable
data class VendorDisputeDetailDto(
    val id: String,
    @SerialName("can_add_message") val canAddMessage: Boolean = false,
    val status: String = "",
    @SerialName("status_label") val statusLabel: String = "",
    @SerialName("reason_label") val reasonLabel: String = "",
    val description: String? = null,
    @SerialName("resolution_notes") val resolutionNotes: String? = null,
    @SerialName("created_at") val createdAt: String = "",
)
