package com.m404.shared.model

import kotlinx.serialization.Serializable

/**
 * Simple action response for admin chat room operations.
 */
@Serializable
data class AdminChatRoomActionResponse(
    val success: Boolean = false,
    val message: String? = null
)
