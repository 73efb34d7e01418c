package com.m404.shared.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * A product image; when is_primary is absent it decodes as false.
 */
@Serializable
data class ProductImageDto(
    val id: Int,
    val url: String,
    @SerialName("is_primary") val isPrimary: Boolean = false,
)
