/*
 * Serializable auth failure body; success is required when decoding, while error and errors
 * default to null.
 */
package com.m404.shared.model

import kotlinx.serialization.Serializable

@Serializable
data class AuthErrorResponse(
	val success: Boolean,
	val error: String? = null,
	val errors: Map<String, List<String>>? = null
)
