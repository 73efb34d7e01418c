package com.m404.shared.model

import kotlinx.serialization.Serializable

/**
 * Shop shown on a product detail; decoding fails without slug.
 */
@Serializable
data class ShopDetailDto(
    val slug: String,
)
