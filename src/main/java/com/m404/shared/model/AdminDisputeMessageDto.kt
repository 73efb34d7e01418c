/*
 * Carries one dispute message decoded by kotlinx.serialization, mapping snake_case JSON keys to
 * camelCase properties via SerialName.
 */
package com.m404.shared.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Only id must be present in the JSON; any other missing key takes the default shown.
 */
@Serializable
data class AdminDisputeMessageDto(
    val id: String,
    val message: String? = null,
    @SerialName("sender_username") val senderUsername: String = "-",
    val role: String = "unknown",
    @SerialName("role_label") val roleLabel: String = "Inconnu",
    @SerialName("created_at") val createdAt: String? = null,
    @SerialName("has_attachments") val hasAttachments: Boolean = false
)
