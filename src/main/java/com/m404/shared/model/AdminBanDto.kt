package com.m404.shared.model

import kotlinx.serialization.Serializable

/**
 * One ban record for a user; a missing id decodes as an empty string.
 */
@Serializable
data class AdminBanDto(
    val id: String = "",
)
