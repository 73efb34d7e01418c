/*
 * Gives the app one entry point for message, media, self, secret-box, password-derived and group
 * encryption, plus Base64 coding, by passing every argument unchanged to CryptoProvider and
 * returning its result as is. Nothing is cached or shared here, so key lifetimes and threading
 * follow CryptoProvider's rules. Each decrypt function needs the nonce and keys from the matching
 * encrypt call.
 */
package com.m404.app.crypto

import com.m404.shared.crypto.CryptoProvider
import com.m404.shared.crypto.DualKeyEncryptionResult

/**
 * NaCl/libsodium cryptographic operations.
 *
 * This is a thin adapter that delegates all crypto operations to [CryptoProvider].
 */
object NaClCrypto {
    /**
     * Callers must know CryptoProvider's order of the three returned arrays, because
     * decryptMessageEphemeral takes ciphertext, nonce and ephemeral public key as separate
     * arguments.
     */
    fun encryptMessageEphemeral(
        plaintext: String,
        recipientPublicKey: ByteArray,
    ): Triple<ByteArray, ByteArray, ByteArray> =
        CryptoProvider.encryptMessageEphemeral(plaintext, recipientPublicKey)

    /**
     * Byte counterpart of encryptMessageEphemeral; its output is read back with
     * decryptBytesEphemeral.
     */
    fun encryptBytesEphemeral(
        data: ByteArray,
        recipientPublicKey: ByteArray,
    ): Triple<ByteArray, ByteArray, ByteArray> =
        CryptoProvider.encryptBytesEphemeral(data, recipientPublicKey)

    /**
     * Encrypt media with a dual-key envelope, so that both the recipient and the sender
     * can later recover the content key.
     */
    fun encryptBytesDualKey(
        data: ByteArray,
        recipientPublicKey: ByteArray,
        senderPrivateKey: ByteArray,
    ): DualKeyEncryptionResult = CryptoProvider.encryptBytesDualKey(data, recipientPublicKey, senderPrivateKey)

    /**
     * Decrypt media as the recipient.  Uses recipient's private key and the ephemeral public
     * key from the envelope to unwrap the content key for the recipient.
     */
    fun decryptBytesDualKeyAsRecipient(
        encryptedData: ByteArray,
        mediaNonce: ByteArray,
        recipientKeyCiphertext: ByteArray,
        recipientKeyNonce: ByteArray,
        ephemeralPublicKey: ByteArray,
        myPrivateKey: ByteArray,
    ): ByteArray? =
        CryptoProvider.decryptBytesDualKeyAsRecipient(
            encryptedData,
            mediaNonce,
            recipientKeyCiphertext,
            recipientKeyNonce,
            ephemeralPublicKey,
            myPrivateKey,
        )

    /**
     * Decrypt media as the sender.  Uses the sender's own private key and the sender's
     * copy of the wrapped content key to recover it.
     */
    fun decryptBytesDualKeyAsSender(
        encryptedData: ByteArray,
        mediaNonce: ByteArray,
        senderKeyCiphertext: ByteArray,
        senderKeyNonce: ByteArray,
        myPrivateKey: ByteArray,
    ): ByteArray? =
        CryptoProvider.decryptBytesDualKeyAsSender(
            encryptedData,
            mediaNonce,
            senderKeyCiphertext,
            senderKeyNonce,
            myPrivateKey,
        )

    /**
     * A null result comes straight from CryptoProvider and must be treated as a failed decryption,
     * not as empty text.
     */
    fun decryptMessageEphemeral(
        ciphertext: ByteArray,
        nonce: ByteArray,
        ephemeralPublicKey: ByteArray,
        myPrivateKey: ByteArray,
    ): String? =
        CryptoProvider.decryptMessageEphemeral(ciphertext, nonce, ephemeralPublicKey, myPrivateKey)

    /**
     * Nullable like decryptMessageEphemeral, so callers must check for null before using the
     * bytes.
     */
    fun decryptBytesEphemeral(
        ciphertext: ByteArray,
        nonce: ByteArray,
        ephemeralPublicKey: ByteArray,
        myPrivateKey: ByteArray,
    ): ByteArray? =
        CryptoProvider.decryptBytesEphemeral(ciphertext, nonce, ephemeralPublicKey, myPrivateKey)

    /**
     * The returned pair must be kept together, since decryptForSelf needs the ciphertext and nonce
     * along with the same private key.
     */
    fun encryptForSelf(
        plaintext: String,
        privateKey: ByteArray,
    ): Pair<ByteArray, ByteArray> = CryptoProvider.encryptForSelf(plaintext, privateKey)

    /**
     * Needs the same private key that was passed to encryptForSelf.
     */
    fun decryptForSelf(
        ciphertext: ByteArray,
        nonce: ByteArray,
        privateKey: ByteArray,
    ): String? = CryptoProvider.decryptForSelf(ciphertext, nonce, privateKey)

    /**
     * Re-deriving the same key requires the same password and the same salt, so the salt must be
     * stored; a null means derivation failed.
     */
    fun deriveKey(
        password: String,
        salt: ByteArray,
    ): ByteArray? = CryptoProvider.deriveKey(password, salt)

    /**
     * Counterpart of encryptSecretBox: key, ciphertext and nonce must all match that call.
     */
    fun decryptSecretBox(
        ciphertext: ByteArray,
        nonce: ByteArray,
        key: ByteArray,
    ): ByteArray? = CryptoProvider.decryptSecretBox(ciphertext, nonce, key)

    /**
     * The two arrays come back in CryptoProvider's order, which callers must respect when storing
     * the keys.
     */
    fun generateKeyPair(): Pair<ByteArray, ByteArray> = CryptoProvider.generateKeyPair()

    /**
     * Feed the result to deriveKey and keep it alongside the derived data.
     */
    fun generateSalt(): ByteArray = CryptoProvider.generateSalt()

    /**
     * The pair holds the ciphertext and nonce that decryptSecretBox later needs.
     */
    fun encryptSecretBox(
        plaintext: ByteArray,
        key: ByteArray,
    ): Pair<ByteArray, ByteArray> = CryptoProvider.encryptSecretBox(plaintext, key)

    /**
     * Forwards the array to CryptoProvider.wipe unchanged.
     */
    fun wipe(data: ByteArray) = CryptoProvider.wipe(data)

    // === Group Messaging ===

    fun generateGroupKey(): ByteArray = CryptoProvider.generateGroupKey()

    /**
     * Uses a key from generateGroupKey; the returned pair feeds decryptGroupMessage.
     */
    fun encryptGroupMessage(
        plaintext: String,
        groupKey: ByteArray,
    ): Pair<ByteArray, ByteArray> = CryptoProvider.encryptGroupMessage(plaintext, groupKey)

    /**
     * Null is passed on from CryptoProvider when the message cannot be decrypted.
     */
    fun decryptGroupMessage(
        ciphertext: ByteArray,
        nonce: ByteArray,
        groupKey: ByteArray,
    ): String? = CryptoProvider.decryptGroupMessage(ciphertext, nonce, groupKey)

    /**
     * Wraps a group key for one member; call once per member public key.
     */
    fun encryptGroupKeyForMember(
        groupKey: ByteArray,
        memberPublicKey: ByteArray,
    ): Triple<ByteArray, ByteArray, ByteArray> = CryptoProvider.encryptGroupKeyForMember(groupKey, memberPublicKey)

    /**
     * Unwraps a key produced by encryptGroupKeyForMember, returning null on failure.
     */
    fun decryptGroupKeyEnvelope(
        encryptedKey: ByteArray,
        nonce: ByteArray,
        senderPublicKey: ByteArray,
        myPrivateKey: ByteArray,
    ): ByteArray? = CryptoProvider.decryptGroupKeyEnvelope(encryptedKey, nonce, senderPublicKey, myPrivateKey)

    /**
     * Encoding is CryptoProvider's; use fromBase64 to reverse it.
     */
    fun toBase64(data: ByteArray): String = CryptoProvider.toBase64(data)

    /**
     * Inverse of toBase64.
     */
    fun fromBase64(encoded: String): ByteArray = CryptoProvider.fromBase64(encoded)
}
