/*
 * Reset outcome whose fields all have defaults, so absent keys decode to false or null.
 */
package com.m404.shared.model

import kotlinx.serialization.Serializable

@Serializable
data class PasswordResetResponse(
    val success: Boolean = false,
    val message: String? = null,
    val error: String? = null,
)
