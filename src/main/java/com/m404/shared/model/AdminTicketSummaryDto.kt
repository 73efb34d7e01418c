package com.m404.shared.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * One support ticket in the admin list; a missing id decodes as an empty string. The subject is
 * plain text; the messages stay encrypted.
 */
@Serializable
data class AdminTicketSummaryDto(
    val id: String = "",
    val subject: String = "",
    val status: String = "",
    val username: String = "",
    @SerialName("updated_at") val updatedAt: String? = null,
)
