package com.m404.shared.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * A member of a thread.
 */
@Serializable
data class ThreadMemberDto(
    @SerialName("user_id")
    val userId: String,
    val username: String,
    val role: String = "member",
    @SerialName("is_ghost")
    val isGhost: Boolean = false,
    @SerialName("joined_at")
    val joinedAt: String? = null,
    @SerialName("profile_picture")
    val profilePicture: String? = null,
)
