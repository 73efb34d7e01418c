/*
 * Holds one user search entry, mapping snake_case JSON keys like is_online to camelCase
 * properties.
 */
package com.m404.shared.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Absent keys decode to defaults: role client, flags false, others null.
 */
@Serializable
data class UserSearchItem(
    val id: String,
    val username: String,
    val role: String = "client",
    @SerialName("public_key") val publicKey: String? = null,
    @SerialName("profile_picture_url") val profilePictureUrl: String? = null,
    @SerialName("is_online") val isOnline: Boolean = false,
    @SerialName("is_contact") val isContact: Boolean = false,
    val shop: UserSearchShopDto? = null,
)
