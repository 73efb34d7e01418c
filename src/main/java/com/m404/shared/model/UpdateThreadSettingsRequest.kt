/*
 * Carries a thread's settings change; every field defaults to null, so any key missing from the
 * incoming JSON decodes as null.
 */
package com.m404.shared.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class UpdateThreadSettingsRequest(
    val name: String? = null,
    val description: String? = null,
    @SerialName("auto_delete_hours") val autoDeleteHours: Int? = null,
    @SerialName("who_can_send") val whoCanSend: String? = null,
    @SerialName("who_can_add_members") val whoCanAddMembers: String? = null,
    @SerialName("who_can_see_members") val whoCanSeeMembers: String? = null,
    @SerialName("allow_media") val allowMedia: Boolean? = null,
    @SerialName("max_members") val maxMembers: Int? = null
)
