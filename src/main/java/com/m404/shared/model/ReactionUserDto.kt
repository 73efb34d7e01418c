/*
 * Serializable reaction user whose id may arrive as either user_id or id.
 */
package com.m404.shared.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class ReactionUserDto(
    @SerialName("user_id") val userId: String? = null,
    val id: String? = null,
    val username: String? = null,
) {
    /**
     * userId wins over id; if both are null, the result is an empty string.
     */
    val resolvedId: String
        get() = userId ?: id.orEmpty()
}
