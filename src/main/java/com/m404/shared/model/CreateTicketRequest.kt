package com.m404.shared.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Two ciphertexts: one for each peer.
 */
@Serializable
data class CreateTicketRequest(
    val subject: String,

    @SerialName("ciphertext_admin") val ciphertextAdmin: String,
    @SerialName("nonce_admin") val nonceAdmin: String,

    @SerialName("ciphertext_user") val ciphertextUser: String,
    @SerialName("nonce_user") val nonceUser: String,

    @SerialName("ephemeral_public_key_admin") val ephemeralPublicKeyAdmin: String,
    @SerialName("ephemeral_public_key_user") val ephemeralPublicKeyUser: String
)
