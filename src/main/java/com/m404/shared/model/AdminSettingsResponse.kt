/*
 * Serializable wrapper for admin settings; a missing settings key decodes to AdminSettingsDto().
 */
package com.m404.shared.model

import kotlinx.serialization.Serializable

@Serializable
data class AdminSettingsResponse(
    val settings: AdminSettingsDto = AdminSettingsDto()
)
