package com.m404.shared.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Base64 nonces and wrapped keys of an e2e media file; the thumbnail fields are set after
 * construction.
 */
@Serializable
data class MediaEncryptionMetadata(
    val v: Int = 0,
    @SerialName("media_nonce") val mediaNonce: String? = null,
    @SerialName("recipient_key_ct") val recipientKeyCt: String? = null,
    @SerialName("recipient_key_nonce") val recipientKeyNonce: String? = null,
    @SerialName("sender_key_ct") val senderKeyCt: String? = null,
    @SerialName("sender_key_nonce") val senderKeyNonce: String? = null,
    @SerialName("ephemeral_public_key") val ephemeralPublicKey: String? = null,
    @SerialName("thumbnail_nonce") var thumbnailNonce: String? = null,
    @SerialName("thumbnail_ephemeral_public_key") var thumbnailEphemeralPublicKey: String? = null,
)
