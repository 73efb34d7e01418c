/*
 * Serializable shop record with id, name and slug, all required when decoding.
 */
package com.m404.shared.model

import kotlinx.serialization.Serializable

@Serializable
data class CartShopDto(
    val id: String,
    val name: String,
    val slug: String
)
