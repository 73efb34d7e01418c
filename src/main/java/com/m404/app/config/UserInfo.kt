package com.m404.app.config

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The signed-in user as the UI config describes it. Every field has a default, so a config
 * without a user still decodes; the badge counts are refreshed from the badges endpoint.
 */
@Serializable
data class UserInfo(
    val id: String = "",
    val username: String = "",
    val role: String = "client",
    @SerialName("profile_picture_url") val profilePictureUrl: String? = null,
    @SerialName("unread_messages") val unreadMessages: Int = 0,
    @SerialName("cart_count") val cartCount: Int = 0,
)
