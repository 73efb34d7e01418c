package com.m404.shared.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Only id is required; encryption metadata is present for e2e media.
 */
@Serializable
data class MediaDto(
    val id: String,
    val type: String = "",
    @SerialName("mime_type") val mimeType: String? = null,
    @SerialName("duration_seconds") val durationSeconds: Int? = null,
    @SerialName("encryption_mode") val encryptionMode: String = "server",
    @SerialName("encryption_metadata") val encryptionMetadata: MediaEncryptionMetadata? = null,
)
