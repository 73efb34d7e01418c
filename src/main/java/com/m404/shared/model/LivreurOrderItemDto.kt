/*
 * Serializable order line with a title and quantity; price falls back to 0.0 when it is missing
 * from the input.
 */
package com.m404.shared.model

import kotlinx.serialization.Serializable

@Serializable
data class LivreurOrderItemDto(
    val title: String,
    val quantity: Int,
    val price: Double = 0.0,
)
