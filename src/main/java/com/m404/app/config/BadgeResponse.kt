/*
 * Decodes unread-message and cart counts from snake_case JSON keys.
 */
package com.m404.app.config

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Either key left out of the JSON decodes as zero.
 */
@Serializable
data class BadgeResponse(
    @SerialName("unread_messages")
    val unreadMessages: Int = 0,
    @SerialName("cart_count")
    val cartCount: Int = 0
)
