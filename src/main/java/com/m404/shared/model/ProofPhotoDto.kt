/*
 * Serializable proof photo record: a required id and an optional thumbnail URL mapped from
 * thumbnail_url.
 */
package com.m404.shared.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class ProofPhotoDto(
    val id: String,
    @SerialName("thumbnail_url") val thumbnailUrl: String? = null
)
