/*
 * Holds one page of gallery items; missing keys decode to an empty list and null pagination.
 */
package com.m404.shared.model

import kotlinx.serialization.Serializable

@Serializable
data class MediaGalleryResponse(
    val media: List<MediaGalleryItemDto> = emptyList(),
    val pagination: PaginationDto? = null
)
