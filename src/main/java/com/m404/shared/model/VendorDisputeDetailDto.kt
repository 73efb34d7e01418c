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
)
