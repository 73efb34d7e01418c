package com.m404.shared.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The file attached to a digital product; every field has a default.
 */
@Serializable
data class DigitalFileDto(
    @SerialName("original_filename") val originalFilename: String = "",
    @SerialName("file_size") val fileSize: Long = 0,
    @SerialName("mime_type") val mimeType: String = "",
)
