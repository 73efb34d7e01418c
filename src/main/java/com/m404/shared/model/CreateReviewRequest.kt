/*
 * Review request body, where a missing title decodes as null and a missing is_anonymous decodes as
 * false.
 */
package com.m404.shared.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class CreateReviewRequest(
    val rating: Int,
    val title: String? = null,
    val comment: String,
    @SerialName("is_anonymous")
    val isAnonymous: Boolean = false,
)
