package com.m404.shared.model

import kotlinx.serialization.Serializable

/**
 * Preview of a URL posted in a thread; a missing url decodes as empty.
 */
@Serializable
data class LinkPreviewResponse(
    val url: String = "",
)
