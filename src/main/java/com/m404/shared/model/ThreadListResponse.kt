package com.m404.shared.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Absent keys decode to an empty list and zero unread.
 */
@Serializable
data class ThreadListResponse(
    val threads: List<ThreadDto> = emptyList(),
    @SerialName("total_unread") val totalUnread: Int = 0,
)
