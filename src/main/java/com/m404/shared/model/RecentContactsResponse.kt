/*
 * Holds the recent-contacts response as a list of user search items.
 */
package com.m404.shared.model

import kotlinx.serialization.Serializable

/**
 * A missing users field decodes to an empty list.
 */
@Serializable
data class RecentContactsResponse(
    val users: List<UserSearchItem> = emptyList()
)
