/*
 * Serializable request with the same key fields, plus the target user and epoch ids; `nonce` has
 * no `@SerialName`, so its JSON name stays `nonce`.
 */
package com.m404.shared.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class GroupKeyEnvelopeRequest(
    @SerialName("user_id") val userId: String,
    @SerialName("epoch_id") val epochId: String,
    @SerialName("encrypted_key") val encryptedKey: String,
    val nonce: String,
    @SerialName("sender_public_key") val senderPublicKey: String,
)
