/*
 * Describes an edited message for kotlinx.serialization; every field is optional and defaults to
 * null, so decoding succeeds when any of them is missing.
 */
package com.m404.shared.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Three fields map to snake_case keys through SerialName.
 */
@Serializable
data class EditMessagePayload(
    val ciphertext: String? = null,
    val nonce: String? = null,
    @SerialName("ephemeral_public_key") val ephemeralPublicKey: String? = null,
    @SerialName("sender_ciphertext") val senderCiphertext: String? = null,
    @SerialName("sender_nonce") val senderNonce: String? = null,
    @SerialName("key_epoch_id") val keyEpochId: String? = null,
    val content: String? = null,
)
