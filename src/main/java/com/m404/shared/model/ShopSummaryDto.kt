package com.m404.shared.model

import kotlinx.serialization.Serializable

/**
 * Shop shown on a product summary; decoding fails without name.
 */
@Serializable
data class ShopSummaryDto(
    val name: String,
)
