package com.m404.shared.model

import kotlinx.serialization.Serializable

/**
 * One user row in the admin user list; a missing id decodes as an empty string.
 */
@Serializable
data class AdminUserSummaryDto(
    val id: String = "",
)
