/*
 * Serializable reaction groups for one message, keyed by message_id in JSON.
 */
package com.m404.shared.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * An absent reactions field decodes as an empty list.
 */
@Serializable
data class ReactionUpdateDto(
    @SerialName("message_id") val messageId: String,
    val reactions: List<ReactionGroupDto> = emptyList(),
)
