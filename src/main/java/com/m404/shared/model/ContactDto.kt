/*
 * Describes a contact record for kotlinx.serialization, mapping snake_case JSON keys to Kotlin
 * properties through SerialName.
 */
package com.m404.shared.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Only id is required; any other absent key decodes to its default, so a missing other_user
 * becomes null.
 */
@Serializable
data class ContactDto(
    val id: String,
    @SerialName("user_id") val userId: String = "",
    @SerialName("contact_user_id") val contactUserId: String = "",
    @SerialName("is_favorite") val isFavorite: Boolean = false,
    @SerialName("custom_name") val customName: String? = null,
    @SerialName("other_user") val otherUser: ContactUserDto? = null,
    @SerialName("created_at") val createdAt: String = "",
)
