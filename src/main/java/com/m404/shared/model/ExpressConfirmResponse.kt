/*
 * Decodes an express confirm reply.
 */
package com.m404.shared.model

import kotlinx.serialization.Serializable

/**
 * Absent keys decode to false, empty text or null.
 */
@Serializable
data class ExpressConfirmResponse(
    val success: Boolean = false,
    val message: String = "",
    val error: String? = null,
)
