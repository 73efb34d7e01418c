package com.m404.shared.model

import kotlinx.serialization.Serializable

/**
 * One recent product of a shop in the admin shop detail; a missing id decodes as an empty string.
 */
@Serializable
data class AdminShopProductDto(
    val id: String = "",
)
