package com.m404.shared.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Express image: its [url] and whether it is the primary one.
 */
@Serializable
data class ExpressImageDto(
    val url: String,
    @SerialName("is_primary") val isPrimary: Boolean = false,
)
