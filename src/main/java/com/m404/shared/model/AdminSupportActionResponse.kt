/*
 * Serializable action outcome; missing fields decode as success false and an empty message.
 */
package com.m404.shared.model

import kotlinx.serialization.Serializable

@Serializable
data class AdminSupportActionResponse(
    val success: Boolean = false,
    val message: String = ""
)
