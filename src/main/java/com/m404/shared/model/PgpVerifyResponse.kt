/*
 * Serializable result of a PGP verification; every field has a default, so absent JSON keys decode
 * without error.
 */
package com.m404.shared.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class PgpVerifyResponse(
    val success: Boolean = false,
    @SerialName("reset_token") val resetToken: String? = null,
    val error: String? = null
)
