package com.m404.app.data.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Reply to POST /api/v1/profile/picture; every field has a default.
 */
@Serializable
data class ProfilePictureResponse(
    val success: Boolean = false,
    val message: String = "",
    @SerialName("profile_picture_url") val profilePictureUrl: String? = null,
)
