/*
 * Serializable error body; a missing error field decodes as an empty string.
 */
package com.m404.shared.model

import kotlinx.serialization.Serializable

@Serializable
data class ApiErrorResponse(
    val error: String = ""
)
