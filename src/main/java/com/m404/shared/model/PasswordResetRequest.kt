/*
 * Carries a reset token with the new password twice; the confirmation serializes under the key
 * password_confirmation.
 */
package com.m404.shared.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class PasswordResetRequest(
    val token: String,
    val password: String,
    @SerialName("password_confirmation") val passwordConfirmation: String,
)
