/*
 * References a product by id and slug; both fields are required when decoding.
 */
package com.m404.shared.model

import kotlinx.serialization.Serializable

@Serializable
data class OrderProductRefDto(
    val id: String,
    val slug: String,
)
