/*
 * Holds the three privacy flags under the same JSON keys; none is nullable, and a key missing from
 * decoded JSON falls back to true.
 */
package com.m404.shared.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class PrivacySettingsResponse(
    @SerialName("send_read_receipts")
    val sendReadReceipts: Boolean = true,
    @SerialName("show_online_status")
    val showOnlineStatus: Boolean = true,
    @SerialName("send_typing_indicators")
    val sendTypingIndicators: Boolean = true
)
