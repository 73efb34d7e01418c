package com.m404.shared.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * One message of a dispute thread; only id is required.
 */
@Serializable
data class VendorDisputeMessageDto(
    val id: String,
    val message: String = "",
    @SerialName("sender_name") val senderName: String? = null,
    @SerialName("sender_role") val senderRole: String = "",
    @SerialName("created_at") val createdAt: String = "",
)
