package com.m404.shared.model

import kotlinx.serialization.Serializable

/**
 * Preview of a URL posted in a thread: the linked page's title and description; a missing url decodes as empty.
 */
@Serializable
data class LinkPreviewResponse(
    val url: String = "",
    val title: String? = null,
    val description: String? = null,
)
