package com.m404.shared.model

import kotlinx.serialization.Serializable

/**
 * Response carrying pending notifications.
 */
@Serializable
data class PendingNotificationsResponse(
    val notifications: List<EncryptedNotification> = emptyList(),
    val count: Int = 0,
)
