/*
 * Holds an FAQ entry's category, question, answer, position and publish flag for serialization.
 */
package com.m404.shared.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * When decoded, a missing position becomes 0 and a missing is_published becomes true.
 */
@Serializable
data class AdminFaqRequest(
    val category: String,
    val question: String,
    val answer: String,
    val position: Int = 0,
    @SerialName("is_published") val isPublished: Boolean = true,
)
