/*
 * Decodes a login reply, with SerialName mapping its snake_case JSON keys onto camelCase
 * properties.
 */
package com.m404.shared.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Only success is required; missing keys fall back to false or null.
 */
@Serializable
data class LoginResponse(
    val success: Boolean,
    @SerialName("requires_2fa") val requires2fa: Boolean = false,
    @SerialName("has_e2e_keys") val hasE2eKeys: Boolean = false,
    @SerialName("key_salt") val keySalt: String? = null,
    @SerialName("redirect_url") val redirectUrl: String? = null,
    @SerialName("already_authenticated") val alreadyAuthenticated: Boolean = false,
)
