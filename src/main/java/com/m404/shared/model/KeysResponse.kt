package com.m404.shared.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Response containing user's encryption keys.
 */
@Serializable
data class KeysResponse(
    @SerialName("has_keys")
    val hasKeys: Boolean = false,
    
    @SerialName("public_key")
    val publicKey: String? = null,
    
    @SerialName("encrypted_key_data")
    val encryptedKeyData: EncryptedKeyData? = null
)
