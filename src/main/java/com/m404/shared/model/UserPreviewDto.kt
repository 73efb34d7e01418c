/*
 * Serializable user preview whose snake_case JSON keys map onto Kotlin properties through
 * SerialName.
 */
package com.m404.shared.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Only id and username lack defaults, so missing other keys decode as client, null or false.
 */
@Serializable
data class UserPreviewDto(
    val id: String,
    val username: String,
    val role: String = "client",
    @SerialName("profile_picture_url") val profilePictureUrl: String? = null,
    @SerialName("is_online") val isOnline: Boolean = false,
    @SerialName("last_seen_at") val lastSeenAt: String? = null,
    val shop: UserSearchShopDto? = null,
    @SerialName("is_contact") val isContact: Boolean = false,
    @SerialName("has_e2e_keys") val hasE2eKeys: Boolean = false,
)
