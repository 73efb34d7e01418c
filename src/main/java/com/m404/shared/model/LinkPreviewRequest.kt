/*
 * Serializable body holding one url, which must be present when decoding because it has no
 * default.
 */
package com.m404.shared.model

import kotlinx.serialization.Serializable

@Serializable
data class LinkPreviewRequest(
    val url: String,
)
