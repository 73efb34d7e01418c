/*
 * Wraps a list of thread members in a serializable response object.
 */
package com.m404.shared.model

import kotlinx.serialization.Serializable

/**
 * A missing members key decodes to an empty list.
 */
@Serializable
data class ThreadMembersResponse(
    val members: List<ThreadMemberDto> = emptyList(),
)
