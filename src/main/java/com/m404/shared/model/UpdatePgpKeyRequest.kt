/*
 * Serializable request body holding one PGP public key string, encoded under the snake_case key
 * "pgp_public_key" rather than the property name.
 */
package com.m404.shared.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable data class UpdatePgpKeyRequest(@SerialName("pgp_public_key") val pgpPublicKey: String)
