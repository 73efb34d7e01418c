/*
 * Serializable catalog image. The JSON key is_primary maps to isPrimary and defaults to false when
 * it is missing.
 */
package com.m404.shared.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class CatalogImageDto(
    val id: Int,
    val url: String,
    @SerialName("is_primary") val isPrimary: Boolean = false,
)
