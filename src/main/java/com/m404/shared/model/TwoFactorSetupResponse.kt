/*
 * Decodes the two-factor setup reply from snake_case JSON; defaults let absent keys decode without
 * failing.
 */
package com.m404.shared.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class TwoFactorSetupResponse(
    val secret: String = "",
    @SerialName("qr_code") val qrCode: String = "",
    @SerialName("otpauth_url") val otpauthUrl: String = "",
    val error: String? = null
)
