/*
 * Models the reply to a PGP initiate request, decoded from JSON by kotlinx.serialization.
 */
package com.m404.shared.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every field has a default, so keys missing from the JSON still decode.
 */
@Serializable
data class PgpInitiateResponse(
    val success: Boolean = false,
    val challenge: String? = null,
    val token: String? = null,
    @SerialName("pgp_public_key") val pgpPublicKey: String? = null,
    val error: String? = null,
)
