package com.m404.shared.model

import kotlinx.serialization.Serializable

/**
 * Decoding fails without a "media" object; there is no default.
 */
@Serializable
data class MediaUploadResponse(
    val media: MediaDto,
)
