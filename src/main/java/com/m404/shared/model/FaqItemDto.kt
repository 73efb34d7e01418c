/*
 * Serializable single FAQ entry; position decodes as zero when absent.
 */
package com.m404.shared.model

import kotlinx.serialization.Serializable

@Serializable
data class FaqItemDto(
    val id: String,
    val question: String,
    val answer: String,
    val position: Int = 0,
)
