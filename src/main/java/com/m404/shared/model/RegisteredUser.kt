/*
 * Serializable user nested in a registration result; each field lacks a default, so decoding
 * requires all three.
 */
package com.m404.shared.model

import kotlinx.serialization.Serializable

@Serializable
data class RegisteredUser(
    val id: String,
    val username: String,
    val role: String,
)
