/*
 * Wraps one page of user results; absent users decodes as an empty list.
 */
package com.m404.shared.model

import kotlinx.serialization.Serializable

@Serializable
data class UserSearchResponse(
    val users: List<UserSearchItem> = emptyList(),
    val pagination: PaginationDto? = null,
)
