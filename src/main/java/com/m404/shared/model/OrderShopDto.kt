/*
 * Serializable shop reference with required id, name and slug strings, the same fields as
 * OrderReviewableShopDto.
 */
package com.m404.shared.model

import kotlinx.serialization.Serializable

@Serializable
data class OrderShopDto(
    val id: String,
    val name: String,
    val slug: String,
)
