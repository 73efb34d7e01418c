/*
 * Deserializes the "notification_settings" JSON object into string-keyed boolean flags, left empty
 * when the field is missing.
 */
package com.m404.shared.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class NotificationSettingsResponse(
    @SerialName("notification_settings") val notificationSettings: Map<String, Boolean> = emptyMap()
)
