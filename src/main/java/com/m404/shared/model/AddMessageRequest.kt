/*
 * Six required String fields, with snake_case JSON keys, make up a serializable add-message
 * request. The fields come in pairs for an admin and a user: each has a ciphertext, a nonce and an
 * ephemeral public key.
 */
package com.m404.shared.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * None of the fields has a default, so decoding fails if any key is missing.
 */
@Serializable
data class AddMessageRequest(
    @SerialName("ciphertext_admin") val ciphertextAdmin: String,
    @SerialName("nonce_admin") val nonceAdmin: String,
    @SerialName("ciphertext_user") val ciphertextUser: String,
    @SerialName("nonce_user") val nonceUser: String,
    @SerialName("ephemeral_public_key_admin") val ephemeralPublicKeyAdmin: String,
    @SerialName("ephemeral_public_key_user") val ephemeralPublicKeyUser: String
)
