/*
 * Wraps a list of UnifiedMessageDto for serialization; an absent list decodes as empty.
 */
package com.m404.shared.model

import kotlinx.serialization.Serializable

@Serializable
data class PinnedMessagesResponse(
    val messages: List<UnifiedMessageDto> = emptyList()
)
