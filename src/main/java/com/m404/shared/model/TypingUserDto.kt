/*
 * Identifies a typing user; decoding fails if either key is missing.
 */
package com.m404.shared.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class TypingUserDto(
    @SerialName("user_id") val userId: String,
    val username: String
)
