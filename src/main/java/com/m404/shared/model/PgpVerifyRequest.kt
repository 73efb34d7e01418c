/*
 * Models a JSON request pairing a token with a challenge and its signed form.
 */
package com.m404.shared.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * No defaults, so decoding needs every field.
 */
@Serializable
data class PgpVerifyRequest(
    val token: String,
    @SerialName("signed_challenge") val signedChallenge: String,
    val challenge: String,
)
