/*
 * Wraps libsodium calls into byte-array and string helpers for end-to-end messages, media, groups
 * and password-derived keys. Public-key paths make a fresh X25519 key pair per call and encrypt
 * with crypto_box. They then wipe the ephemeral private key and return the ephemeral public key so
 * the recipient can open the box. Symmetric paths use crypto_secretbox with a random 24-byte
 * nonce. Each encrypt returns its nonce beside the ciphertext, and the matching decrypt needs that
 * same nonce and key. Decrypt helpers return null instead of throwing when input is shorter than
 * the 16-byte tag or authentication fails.
 */
package com.m404.shared.crypto

import android.util.Base64
import com.goterl.lazysodium.LazySodiumAndroid
import com.goterl.lazysodium.SodiumAndroid
import com.sun.jna.NativeLong
import kotlin.text.Charsets

object CryptoProvider {

    /**
     * Raw native libsodium binding that the encryption, key-generation and wipe methods call
     * directly, shared by every call on this object.
     */
    private val sodium = SodiumAndroid()
    private val lazySodium = LazySodiumAndroid(sodium)

    // ================================================================
    // E2E Inbox Encryption (ephemeral for messages, dual-key for media)
    // ================================================================

    fun encryptMessageEphemeral(
        plaintext: String,
        recipientPublicKey: ByteArray
    ): Triple<ByteArray, ByteArray, ByteArray> {
        // A new key pair per message means the recipient needs only the returned ephemeral public
        // key plus its own private key to open it.
        val ephPublicKey = ByteArray(32)
        val ephPrivateKey = ByteArray(32)
        sodium.crypto_box_keypair(ephPublicKey, ephPrivateKey)

        // crypto_box takes a 24-byte nonce; a fresh random one is drawn on every call.
        val nonce = ByteArray(24)
        sodium.randombytes_buf(nonce, nonce.size)

        val messageBytes = plaintext.toByteArray(Charsets.UTF_8)
        // Ciphertext is the plaintext length plus the 16-byte tag, e.g. "hi" is 2 UTF-8 bytes and
        // yields an 18-byte ciphertext.
        val ciphertext = ByteArray(messageBytes.size + 16)
        sodium.crypto_box_easy(
            ciphertext, messageBytes, messageBytes.size.toLong(),
            nonce, recipientPublicKey, ephPrivateKey
        )

        // Only the private half is zeroed; the public key is returned as the third Triple element,
        // after ciphertext and nonce.
        wipe(ephPrivateKey)
        return Triple(ciphertext, nonce, ephPublicKey)
    }

    /**
     * Same ephemeral crypto_box scheme as encryptMessageEphemeral but for raw bytes, so no UTF-8
     * conversion; output order is ciphertext, nonce, ephemeral public key.
     */
    fun encryptBytesEphemeral(
        data: ByteArray,
        recipientPublicKey: ByteArray
    ): Triple<ByteArray, ByteArray, ByteArray> {
        val ephPublicKey = ByteArray(32)
        val ephPrivateKey = ByteArray(32)
        sodium.crypto_box_keypair(ephPublicKey, ephPrivateKey)

        val nonce = ByteArray(24)
        sodium.randombytes_buf(nonce, nonce.size)

        val ciphertext = ByteArray(data.size + 16)
        sodium.crypto_box_easy(
            ciphertext, data, data.size.toLong(),
            nonce, recipientPublicKey, ephPrivateKey
        )

        wipe(ephPrivateKey)
        return Triple(ciphertext, nonce, ephPublicKey)
    }

    fun decryptMessageEphemeral(
        ciphertext: ByteArray,
        nonce: ByteArray,
        ephemeralPublicKey: ByteArray,
        myPrivateKey: ByteArray
    ): String? {
        // Anything shorter than the 16-byte tag cannot be a valid box, and the size minus 16 below
        // would be negative.
        if (ciphertext.size < 16) return null
        val plainBytes = ByteArray(ciphertext.size - 16)
        // Opens with the sender's ephemeral public key and the recipient's private key; a nonzero
        // return (wrong key, wrong nonce or altered bytes) becomes null.
        return if (sodium.crypto_box_open_easy(
                plainBytes, ciphertext, ciphertext.size.toLong(),
                nonce, ephemeralPublicKey, myPrivateKey
            ) == 0
        ) {
            // Decodes as UTF-8, mirroring the encoding used by encryptMessageEphemeral.
            String(plainBytes, Charsets.UTF_8)
        } else null
    }

    fun decryptBytesEphemeral(
        ciphertext: ByteArray,
        nonce: ByteArray,
        ephemeralPublicKey: ByteArray,
        myPrivateKey: ByteArray
    ): ByteArray? {
        // Same guard and output sizing as decryptMessageEphemeral, returning raw bytes instead of
        // a string.
        if (ciphertext.size < 16) return null
        val plainBytes = ByteArray(ciphertext.size - 16)
        return if (sodium.crypto_box_open_easy(
                plainBytes, ciphertext, ciphertext.size.toLong(),
                nonce, ephemeralPublicKey, myPrivateKey
            ) == 0
        ) {
            plainBytes
        } else null
    }

    // ================================================================
    // Dual-Key Media Encryption (both sender and recipient can decrypt)
    // ================================================================

    fun encryptBytesDualKey(
        data: ByteArray,
        recipientPublicKey: ByteArray,
        senderPrivateKey: ByteArray
    ): DualKeyEncryptionResult {
        // A random 32-byte data key encrypts the media once; it is then wrapped separately for the
        // recipient and for the sender so either can recover it.
        val dataKey = ByteArray(32)
        sodium.randombytes_buf(dataKey, 32)

        val mediaNonce = ByteArray(24)
        sodium.randombytes_buf(mediaNonce, mediaNonce.size)
        // Media ciphertext is data.size + 16, so a 1000-byte file becomes 1016 bytes.
        val encryptedData = ByteArray(data.size + 16)
        sodium.crypto_secretbox_easy(encryptedData, data, data.size.toLong(), mediaNonce, dataKey)

        val ephPublicKey = ByteArray(32)
        val ephPrivateKey = ByteArray(32)
        // Fresh ephemeral key pair used only to wrap the data key for the recipient.
        sodium.crypto_box_keypair(ephPublicKey, ephPrivateKey)

        val recipientKeyNonce = ByteArray(24)
        sodium.randombytes_buf(recipientKeyNonce, recipientKeyNonce.size)
        // The wrapped key is the 32-byte data key plus the 16-byte tag, 48 bytes.
        val recipientKeyCiphertext = ByteArray(32 + 16)
        sodium.crypto_box_easy(
            recipientKeyCiphertext, dataKey, 32,
            recipientKeyNonce, recipientPublicKey, ephPrivateKey
        )

        // Each wrapping gets its own random nonce, separate from mediaNonce and recipientKeyNonce.
        val senderKeyNonce = ByteArray(24)
        sodium.randombytes_buf(senderKeyNonce, senderKeyNonce.size)
        val senderKeyCiphertext = ByteArray(32 + 16)
        // The sender's copy is wrapped with secretbox using senderPrivateKey itself as the 32-byte
        // symmetric key, so only the holder of that private key can unwrap it.
        sodium.crypto_secretbox_easy(
            senderKeyCiphertext, dataKey, 32,
            senderKeyNonce, senderPrivateKey
        )

        // Both secrets are zeroed after wrapping; the caller receives only ciphertexts, nonces and
        // the ephemeral public key.
        wipe(dataKey)
        wipe(ephPrivateKey)

        return DualKeyEncryptionResult(
            encryptedData = encryptedData,
            mediaNonce = mediaNonce,
            recipientKeyCiphertext = recipientKeyCiphertext,
            recipientKeyNonce = recipientKeyNonce,
            ephemeralPublicKey = ephPublicKey,
            senderKeyCiphertext = senderKeyCiphertext,
            senderKeyNonce = senderKeyNonce
        )
    }

    fun decryptBytesDualKeyAsRecipient(
        encryptedData: ByteArray,
        mediaNonce: ByteArray,
        recipientKeyCiphertext: ByteArray,
        recipientKeyNonce: ByteArray,
        ephemeralPublicKey: ByteArray,
        myPrivateKey: ByteArray
    ): ByteArray? {
        // Both the wrapped key and the media must hold at least the 16-byte tag before their
        // plaintext sizes are computed.
        if (recipientKeyCiphertext.size < 16 || encryptedData.size < 16) return null
        // Unwrap the per-media key, then open the media with it
        val dataKey = ByteArray(recipientKeyCiphertext.size - 16)
        if (sodium.crypto_box_open_easy(
                dataKey, recipientKeyCiphertext, recipientKeyCiphertext.size.toLong(),
                recipientKeyNonce, ephemeralPublicKey, myPrivateKey
            ) != 0
        ) return null

        // Reached only after the key unwrap succeeded; a 48-byte wrapped key gives the 32-byte
        // data key used here.
        val decrypted = ByteArray(encryptedData.size - 16)
        val result = sodium.crypto_secretbox_open_easy(
            decrypted, encryptedData, encryptedData.size.toLong(),
            mediaNonce, dataKey
        )
        // The data key is zeroed before the result is checked, so it is cleared whether or not the
        // media opens.
        wipe(dataKey)
        return if (result == 0) decrypted else null
    }

    /**
     * Sender-side counterpart: unwraps senderKeyCiphertext with secretbox under the sender's own
     * private key instead of a box, so no ephemeral public key is needed.
     */
    fun decryptBytesDualKeyAsSender(
        encryptedData: ByteArray,
        mediaNonce: ByteArray,
        senderKeyCiphertext: ByteArray,
        senderKeyNonce: ByteArray,
        myPrivateKey: ByteArray
    ): ByteArray? {
        if (senderKeyCiphertext.size < 16 || encryptedData.size < 16) return null
        // Unwrap the per-media key, then open the media with it
        val dataKey = ByteArray(senderKeyCiphertext.size - 16)
        if (sodium.crypto_secretbox_open_easy(
                dataKey, senderKeyCiphertext, senderKeyCiphertext.size.toLong(),
                senderKeyNonce, myPrivateKey
            ) != 0
        ) return null

        val decrypted = ByteArray(encryptedData.size - 16)
        val result = sodium.crypto_secretbox_open_easy(
            decrypted, encryptedData, encryptedData.size.toLong(),
            mediaNonce, dataKey
        )
        // As on the recipient path, the key is zeroed regardless of whether the media opened.
        wipe(dataKey)
        return if (result == 0) decrypted else null
    }

    // ================================================================
    // Symmetric encryption (sender self-decrypt)
    // ================================================================

    fun encryptForSelf(
        plaintext: String,
        privateKey: ByteArray
    ): Pair<ByteArray, ByteArray> {
        // Uses the private key directly as the secretbox key, like the sender copy in
        // encryptBytesDualKey; decryptForSelf needs that same key and the returned nonce.
        val nonce = ByteArray(24)
        sodium.randombytes_buf(nonce, nonce.size)

        val messageBytes = plaintext.toByteArray(Charsets.UTF_8)
        val ciphertext = ByteArray(messageBytes.size + 16)
        sodium.crypto_secretbox_easy(
            ciphertext, messageBytes, messageBytes.size.toLong(),
            nonce, privateKey
        )
        return Pair(ciphertext, nonce)
    }

    fun decryptForSelf(
        ciphertext: ByteArray,
        nonce: ByteArray,
        privateKey: ByteArray
    ): String? {
        // Tag-length guard; on success the bytes are decoded as UTF-8, otherwise null.
        if (ciphertext.size < 16) return null
        val plainBytes = ByteArray(ciphertext.size - 16)
        return if (sodium.crypto_secretbox_open_easy(
                plainBytes, ciphertext, ciphertext.size.toLong(),
                nonce, privateKey
            ) == 0
        ) {
            String(plainBytes, Charsets.UTF_8)
        } else null
    }

    /**
     * Deterministic: the same password and salt give the same 32-byte key, so the salt has to be
     * kept to derive it again.
     */
    fun deriveKey(password: String, salt: ByteArray): ByteArray? {
        val key = ByteArray(32)
        val pwBytes = password.toByteArray(Charsets.UTF_8)
        // Calls crypto_pwhash with opslimit 2 and a memory limit of 67108864 bytes (64 MiB); a
        // nonzero return, such as running out of memory, yields null.
        return if (sodium.crypto_pwhash(
                key, 32, pwBytes, pwBytes.size.toLong(),
                salt, 2, NativeLong(67108864L), 2
            ) == 0
        ) {
            key
        } else null
    }

    /**
     * General secretbox helper for any 32-byte key, such as one from deriveKey; returns ciphertext
     * then nonce.
     */
    fun encryptSecretBox(plaintext: ByteArray, key: ByteArray): Pair<ByteArray, ByteArray> {
        val nonce = ByteArray(24)
        sodium.randombytes_buf(nonce, nonce.size)
        val ciphertext = ByteArray(plaintext.size + 16)
        sodium.crypto_secretbox_easy(ciphertext, plaintext, plaintext.size.toLong(), nonce, key)
        return Pair(ciphertext, nonce)
    }

    fun decryptSecretBox(ciphertext: ByteArray, nonce: ByteArray, key: ByteArray): ByteArray? {
        if (ciphertext.size < 16) return null
        val plaintext = ByteArray(ciphertext.size - 16)
        return if (sodium.crypto_secretbox_open_easy(
                plaintext, ciphertext, ciphertext.size.toLong(), nonce, key
            ) == 0
        ) {
            plaintext
        } else null
    }

    // ================================================================
    // Key Generation
    // ================================================================

    fun generateKeyPair(): Pair<ByteArray, ByteArray> {
        // Long-term X25519 pair for crypto_box, returned with the public key first and the private
        // key second.
        val publicKey = ByteArray(32)
        val privateKey = ByteArray(32)
        sodium.crypto_box_keypair(publicKey, privateKey)
        return Pair(publicKey, privateKey)
    }

    fun generateSalt(): ByteArray {
        // 16 bytes, the salt length crypto_pwhash takes in deriveKey.
        val salt = ByteArray(16)
        sodium.randombytes_buf(salt, salt.size)
        return salt
    }

    // ================================================================
    // Group Encryption
    // ================================================================

    fun generateGroupKey(): ByteArray {
        // Random symmetric group key, handed to members through encryptGroupKeyForMember and used
        // with secretbox by the group message methods.
        val key = ByteArray(32)
        sodium.randombytes_buf(key, key.size)
        return key
    }

    fun encryptGroupMessage(
        plaintext: String,
        groupKey: ByteArray
    ): Pair<ByteArray, ByteArray> {
        val nonce = ByteArray(24)
        sodium.randombytes_buf(nonce, nonce.size)

        val messageBytes = plaintext.toByteArray(Charsets.UTF_8)
        // Same layout as encryptForSelf but keyed by the shared group key, so any member holding
        // it can decrypt.
        val ciphertext = ByteArray(messageBytes.size + 16)
        sodium.crypto_secretbox_easy(
            ciphertext, messageBytes, messageBytes.size.toLong(),
            nonce, groupKey
        )
        return Pair(ciphertext, nonce)
    }

    fun decryptGroupMessage(
        ciphertext: ByteArray,
        nonce: ByteArray,
        groupKey: ByteArray
    ): String? {
        // Tag-length guard; a wrong group key or nonce yields null rather than an exception.
        if (ciphertext.size < 16) return null
        val plainBytes = ByteArray(ciphertext.size - 16)
        return if (sodium.crypto_secretbox_open_easy(
                plainBytes, ciphertext, ciphertext.size.toLong(),
                nonce, groupKey
            ) == 0
        ) {
            String(plainBytes, Charsets.UTF_8)
        } else null
    }

    /**
     * Wraps the group key for one member with a fresh ephemeral pair; a 32-byte group key becomes
     * a 48-byte ciphertext.
     */
    fun encryptGroupKeyForMember(
        groupKey: ByteArray,
        memberPublicKey: ByteArray
    ): Triple<ByteArray, ByteArray, ByteArray> {
        val ephPublicKey = ByteArray(32)
        val ephPrivateKey = ByteArray(32)
        sodium.crypto_box_keypair(ephPublicKey, ephPrivateKey)

        val nonce = ByteArray(24)
        sodium.randombytes_buf(nonce, nonce.size)

        val ciphertext = ByteArray(groupKey.size + 16)
        sodium.crypto_box_easy(
            ciphertext, groupKey, groupKey.size.toLong(),
            nonce, memberPublicKey, ephPrivateKey
        )

        wipe(ephPrivateKey)
        return Triple(ciphertext, nonce, ephPublicKey)
    }

    /**
     * senderPublicKey must be the ephemeral public key returned third by encryptGroupKeyForMember,
     * paired with the member's own private key.
     */
    fun decryptGroupKeyEnvelope(
        encryptedKey: ByteArray,
        nonce: ByteArray,
        senderPublicKey: ByteArray,
        myPrivateKey: ByteArray
    ): ByteArray? {
        if (encryptedKey.size < 16) return null
        val groupKey = ByteArray(encryptedKey.size - 16)
        return if (sodium.crypto_box_open_easy(
                groupKey, encryptedKey, encryptedKey.size.toLong(),
                nonce, senderPublicKey, myPrivateKey
            ) == 0
        ) {
            groupKey
        } else null
    }

    // ================================================================
    // Encoding / Utility
    // ================================================================

    fun toBase64(data: ByteArray): String {
        // NO_WRAP keeps the output on a single line with no newline characters.
        return Base64.encodeToString(data, Base64.NO_WRAP)
    }

    fun fromBase64(encoded: String): ByteArray {
        // DEFAULT decoding accepts toBase64's output; malformed input throws
        // IllegalArgumentException instead of returning null.
        return Base64.decode(encoded, Base64.DEFAULT)
    }

    fun wipe(data: ByteArray) {
        // Zeroes the caller's array in place, so it must not be wiped while its contents are still
        // needed.
        sodium.sodium_memzero(data, data.size)
    }
}
