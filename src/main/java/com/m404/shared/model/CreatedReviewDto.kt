package com.m404.shared.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * A review the current user has left, including [isAnonymous] and [createdAt].
 */
@Serializable
data class CreatedReviewDto(
    val id: String,
    val rating: Int,
    val title: String? = null,
    val comment: String? = null,
    @SerialName("is_anonymous") val isAnonymous: Boolean = false,
    @SerialName("created_at") val createdAt: String = "",
)
