/*
 * Serializable payload carrying bookmarks; a missing field decodes to an empty list.
 */
package com.m404.shared.model

import kotlinx.serialization.Serializable

@Serializable
data class BookmarksResponse(
    val bookmarks: List<BookmarkDto> = emptyList(),
)
