/*
 * Every field has a default; an empty object decodes as failure.
 */
package com.m404.shared.model

import kotlinx.serialization.Serializable

@Serializable
data class TwoFactorDisableResponse(
    val success: Boolean = false,
    val message: String? = null,
    val error: String? = null,
)
