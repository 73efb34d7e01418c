/*
 * Describes a contact user for serialization, optionally nesting a ContactShopDto.
 */
package com.m404.shared.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Only id and username have no default, so decoding fails when either key is missing.
 */
@Serializable
data class ContactUserDto(
    val id: String,
    val username: String,
    val role: String = "",
    @SerialName("profile_picture_url") val profilePictureUrl: String? = null,
    @SerialName("is_online")           val isOnline: Boolean = false,
    val shop: ContactShopDto? = null,
)
