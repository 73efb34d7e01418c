/*
 * Serializable admin site settings whose JSON keys use snake_case names through SerialName; every
 * field has a default, so a payload missing a key decodes to that default.
 */
package com.m404.shared.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class AdminSettingsDto(
    @SerialName("site_name") val siteName: String = "Marketplace",
    @SerialName("commission_rate") val commissionRate: Double = 0.15,
    @SerialName("escrow_auto_release_days") val escrowAutoReleaseDays: Int = 7,
    @SerialName("maintenance_mode") val maintenanceMode: Boolean = false,
    @SerialName("maintenance_message") val maintenanceMessage: String = "",
)
