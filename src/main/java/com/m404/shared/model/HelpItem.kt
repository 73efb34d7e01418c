/*
 * Serializable help entry with title and content text; position defaults to zero.
 */
package com.m404.shared.model

import kotlinx.serialization.Serializable

@Serializable
data class HelpItem(
    val title: String,
    val content: String,
    val position: Int = 0
)
