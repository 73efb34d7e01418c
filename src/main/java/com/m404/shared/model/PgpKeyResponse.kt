/*
 * Models a JSON reply on whether a PGP public key exists, with its text.
 */
package com.m404.shared.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Omitted fields decode as false and null.
 */
@Serializable
data class PgpKeyResponse(
    @SerialName("has_pgp_key") val hasPgpKey: Boolean = false,
    @SerialName("pgp_public_key") val pgpPublicKey: String? = null,
)
