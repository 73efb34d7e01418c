/*
 * Same fields and JSON keys as EncryptedKeyData, but each defaults to an empty string, so JSON
 * lacking any of these keys still decodes.
 */
package com.m404.shared.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class EncryptedKeyDataDto(
    @SerialName("encrypted_private_key") val encryptedPrivateKey: String = "",
    @SerialName("key_nonce") val keyNonce: String = "",
    @SerialName("key_salt") val keySalt: String = "",
)
