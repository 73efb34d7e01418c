/*
 * Models a JSON reply saying whether a key exists and, if so, its public key text.
 */
package com.m404.shared.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class SupportKeyResponse(
    @SerialName("has_key") val hasKey: Boolean = false,
    @SerialName("public_key") val publicKey: String? = null,
)
