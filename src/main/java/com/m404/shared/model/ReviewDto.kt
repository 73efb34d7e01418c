/*
 * Models one review for kotlinx.serialization, mapping the snake_case keys is_anonymous and
 * created_at onto camelCase properties.
 */
package com.m404.shared.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Decoding needs only id and rating; absent keys take the defaults.
 */
@Serializable
data class ReviewDto(
    val id: String,
    val rating: Int,
    val title: String? = null,
    val comment: String? = null,
    @SerialName("is_anonymous") val isAnonymous: Boolean = false,
    val buyer: ReviewBuyerDto? = null,
    @SerialName("created_at") val createdAt: String = ""
)
