/*
 * Carries privacy flags under snake_case JSON keys; each flag is nullable and defaults to null, so
 * a request may hold any subset of the three.
 */
package com.m404.shared.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class PrivacySettingsRequest(
    @SerialName("send_read_receipts")
    val sendReadReceipts: Boolean? = null,
    @SerialName("show_online_status")
    val showOnlineStatus: Boolean? = null,
    @SerialName("send_typing_indicators")
    val sendTypingIndicators: Boolean? = null
)
