/*
 * Serializable FAQ entry, where every field except id takes a default when absent.
 */
package com.m404.shared.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class AdminFaqItemDto(
    val id: String,
    val category: String = "",
    val question: String = "",
    val answer: String = "",
    val position: Int = 0,
    @SerialName("is_published")
    val isPublished: Boolean = true
)
