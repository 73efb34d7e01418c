package com.m404.shared.model

import kotlinx.serialization.Serializable

/**
 * One support ticket in the admin list; a missing id decodes as an empty string.
 */
@Serializable
data class AdminTicketSummaryDto(
    val id: String = "",
)
