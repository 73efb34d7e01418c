/*
 * Serializable registration result; pin and user default to null, so replies without them still
 * decode.
 */
package com.m404.shared.model

import kotlinx.serialization.Serializable

@Serializable
data class RegisterResponse(
    val success: Boolean,
    val pin: String? = null,
    val user: RegisteredUser? = null,
)
