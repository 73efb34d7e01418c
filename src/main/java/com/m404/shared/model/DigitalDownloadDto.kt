package com.m404.shared.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * A download of a digital order; download_url is null when absent.
 */
@Serializable
data class DigitalDownloadDto(
    @SerialName("download_url") val downloadUrl: String? = null,
)
