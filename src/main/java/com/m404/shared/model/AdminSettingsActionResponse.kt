/*
 * Serializable result of an admin settings action; absent fields decode as failure, empty message,
 * no settings.
 */
package com.m404.shared.model

import kotlinx.serialization.Serializable

@Serializable
data class AdminSettingsActionResponse(
    val success: Boolean = false,
    val message: String = "",
    val settings: AdminSettingsDto? = null,
)
