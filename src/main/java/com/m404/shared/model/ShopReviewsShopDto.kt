package com.m404.shared.model

import kotlinx.serialization.Serializable

/**
 * Shop header of the shop reviews page; decoding fails without name.
 */
@Serializable
data class ShopReviewsShopDto(
    val name: String,
)
