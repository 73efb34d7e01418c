/*
 * Serializable payload with a public key plus an encrypted private key and its nonce and salt, all
 * strings.
 */
package com.m404.shared.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class StoreKeyRequest(
    @SerialName("public_key") val publicKey: String,
    @SerialName("encrypted_private_key") val encryptedPrivateKey: String,
    @SerialName("key_nonce") val keyNonce: String,
    @SerialName("key_salt") val keySalt: String,
)
