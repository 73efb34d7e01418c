/*
 * Serializable shop reference whose id, name and slug strings all must be present, since none has
 * a default.
 */
package com.m404.shared.model

import kotlinx.serialization.Serializable

@Serializable
data class OrderReviewableShopDto(
    val id: String,
    val name: String,
    val slug: String,
)
