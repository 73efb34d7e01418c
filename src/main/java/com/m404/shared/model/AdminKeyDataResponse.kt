package com.m404.shared.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Gibt den Admin-Schlüssel mit nested encrypted_key_data zurück.
 */
@Serializable
data class AdminKeyDataResponse(
    @SerialName("has_key") val hasKey: Boolean = false,
    @SerialName("public_key") val publicKey: String? = null,
    @SerialName("encrypted_key_data") val encryptedKeyData: EncryptedKeyDataDto? = null,
)
