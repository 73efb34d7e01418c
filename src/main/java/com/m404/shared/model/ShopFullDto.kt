package com.m404.shared.model

import kotlinx.serialization.Serializable

/**
 * Shop header of the shop detail page; decoding fails without name.
 */
@Serializable
data class ShopFullDto(
    val name: String,
)
