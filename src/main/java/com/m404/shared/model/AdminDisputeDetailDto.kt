package com.m404.shared.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Dispute block of the admin dispute detail; absent keys decode as an empty status and no reply.
 */
@Serializable
data class AdminDisputeDetailDto(
    val status: String = "",
    @SerialName("can_add_message") val canAddMessage: Boolean = false,
)
