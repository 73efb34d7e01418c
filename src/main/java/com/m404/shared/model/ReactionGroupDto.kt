/*
 * Holds one emoji's reaction group; only emoji has no default, so JSON without that key fails to
 * decode.
 */
package com.m404.shared.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class ReactionGroupDto(
    val emoji: String,
    @SerialName("emoji_unicode") val emojiUnicode: String? = null,
    val count: Int = 0,
    val users: List<ReactionUserDto> = emptyList(),
    @SerialName("has_reacted") val hasReacted: Boolean = false
)
