package com.m404.shared.model

import kotlinx.serialization.Serializable

/**
 * One shop of the public shop list; decoding fails without slug.
 */
@Serializable
data class ShopListItemDto(
    val slug: String,
)
