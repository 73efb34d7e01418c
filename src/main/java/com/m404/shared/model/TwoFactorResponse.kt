/*
 * Two-factor JSON reply: decoding fails without success, while an absent redirect_url becomes
 * null.
 */
package com.m404.shared.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class TwoFactorResponse(
    val success: Boolean,
    @SerialName("redirect_url")
    val redirectUrl: String? = null,
)
