/*
 * Serializable admin settings update whose fields carry snake_case serialized names.
 */
package com.m404.shared.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * No field has a default, so decoding needs all five keys, and this class checks no values.
 */
@Serializable
data class AdminSettingsUpdateRequest(
    @SerialName("site_name") val siteName: String,
    @SerialName("commission_rate") val commissionRate: Double,
    @SerialName("escrow_auto_release_days") val escrowAutoReleaseDays: Int,
    @SerialName("maintenance_mode") val maintenanceMode: Boolean,
    @SerialName("maintenance_message") val maintenanceMessage: String
)
