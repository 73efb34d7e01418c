package com.m404.shared.model

import kotlinx.serialization.Serializable

/**
 * Carries the six-digit TOTP or backup code.
 */
@Serializable
data class TwoFactorCodeRequest(
    val code: String,
)
