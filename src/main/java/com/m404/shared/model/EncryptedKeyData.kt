/*
 * Holds an encrypted private key with its nonce and salt as snake_case JSON strings; every field
 * must be present when decoding.
 */
package com.m404.shared.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class EncryptedKeyData(
    @SerialName("encrypted_private_key") val encryptedPrivateKey: String,
    @SerialName("key_nonce") val keyNonce: String,
    @SerialName("key_salt") val keySalt: String,
)
