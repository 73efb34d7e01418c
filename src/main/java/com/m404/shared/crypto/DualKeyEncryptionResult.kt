/*
 * Carries every output of CryptoProvider.encryptBytesDualKey; the recipient and sender decrypt
 * helpers each take their own subset.
 */
package com.m404.shared.crypto

data class DualKeyEncryptionResult(
    val encryptedData: ByteArray,
    val mediaNonce: ByteArray,
    val recipientKeyCiphertext: ByteArray,
    val recipientKeyNonce: ByteArray,
    val ephemeralPublicKey: ByteArray,
    val senderKeyCiphertext: ByteArray,
    val senderKeyNonce: ByteArray
)
