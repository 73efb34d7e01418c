package com.m404.shared.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Dispute header seen by the buyer; every field has a default and resolution_notes stays null
 * until the dispute is resolved.
 */
@Serializable
data class DisputeFullDto(
    val status: String = "",
    @SerialName("status_label") val statusLabel: String = "",
    @SerialName("reason_label") val reasonLabel: String = "",
    val description: String = "",
    @SerialName("resolution_notes") val resolutionNotes: String? = null,
)
