package com.m404.shared.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Response of a PGP key mutation, serialized as
 * `{success, message, has_pgp_key}`.
 */
@Serializable
data class PgpKeyMutationResponse(
    val success: Boolean = false,
    val message: String = "",
    @SerialName("has_pgp_key") val hasPgpKey: Boolean = false,
)
