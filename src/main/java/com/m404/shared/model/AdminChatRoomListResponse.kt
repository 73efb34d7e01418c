/*
 * Serializable wrapper for a list of admin chat rooms; an absent rooms field decodes as an empty
 * list.
 */
package com.m404.shared.model

import kotlinx.serialization.Serializable

@Serializable
data class AdminChatRoomListResponse(
    val rooms: List<AdminChatRoomDto> = emptyList(),
)
