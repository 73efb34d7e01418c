/*
 * Keeps the admin support key pair in memory for the whole process. `unlock` fetches the server's
 * key record, derives a key from the passphrase and salt, and opens the sealed private key.
 * `setupNewKey` makes a fresh pair, seals the private key under a passphrase-derived key and
 * uploads it. Both set the keys only on success, and `lock` wipes and clears them.
 * `decryptMessage` needs the private key, and `encryptForBothPerspectives` needs only the public
 * key; each returns null otherwise.
 */
package com.m404.app.crypto

import com.m404.shared.api.AdminSupportApi
import com.m404.shared.model.StoreKeyRequest

object AdminSupportKeyManager {
    var publicKey: ByteArray? = null
        private set
    var privateKey: ByteArray? = null
        private set

    val isUnlocked: Boolean get() = privateKey != null

    suspend fun unlock(passphrase: String, api: AdminSupportApi): Result<Unit> {
        // Fetch admin key from server
        val keyResult = api.getAdminKey()
        // The `return` inside `onFailure` exits `unlock` with the API's own error.
        keyResult.onFailure { return Result.failure(it) }
        val keyResponse = keyResult.getOrThrow()

        // A usable record needs both `hasKey` and the encrypted key data.
        if (!keyResponse.hasKey || keyResponse.encryptedKeyData == null) {
            return Result.failure(Exception("Aucune cle support configuree"))
        }

        val keyData = keyResponse.encryptedKeyData!!

        // Decrypt private key with passphrase
        val salt = NaClCrypto.fromBase64(keyData.keySalt)
        val nonce = NaClCrypto.fromBase64(keyData.keyNonce)
        val encryptedPrivateKey = NaClCrypto.fromBase64(keyData.encryptedPrivateKey)

        val derivedKey = NaClCrypto.deriveKey(passphrase, salt)
            ?: return Result.failure(Exception("Echec derivation cle"))

        val decryptedPrivateKey = NaClCrypto.decryptSecretBox(encryptedPrivateKey, nonce, derivedKey)
        // The derived key is wiped right after use, whether or not decryption succeeded.
        NaClCrypto.wipe(derivedKey)

        if (decryptedPrivateKey == null) {
            // Any failure to open the box is reported as a wrong password.
            return Result.failure(Exception("Mot de passe incorrect"))
        }

        privateKey = decryptedPrivateKey
        // If the server sends no public key, `publicKey` stays null. `encryptForBothPerspectives`
        // then returns null even while unlocked.
        publicKey = keyResponse.publicKey?.let { NaClCrypto.fromBase64(it) }
        return Result.success(Unit)
    }

    fun lock() {
        privateKey?.let { NaClCrypto.wipe(it) }
        privateKey = null
        publicKey = null
    }

    suspend fun setupNewKey(passphrase: String, api: AdminSupportApi): Result<Unit> {
        // Generate new NaCl keypair
        val (pubKey, privKey) = NaClCrypto.generateKeyPair()

        // Encrypt private key with passphrase
        val salt = NaClCrypto.generateSalt()
        val derivedKey = NaClCrypto.deriveKey(passphrase, salt)
            ?: return Result.failure(Exception("Echec derivation cle"))

        // The nonce is uploaded with the ciphertext so that `unlock` can open it later.
        val (encryptedPrivateKey, nonce) = NaClCrypto.encryptSecretBox(privKey, derivedKey)
        NaClCrypto.wipe(derivedKey)

        // Store on server
        val storeResult = api.storeKey(StoreKeyRequest(
            publicKey = NaClCrypto.toBase64(pubKey),
            encryptedPrivateKey = NaClCrypto.toBase64(encryptedPrivateKey),
            keyNonce = NaClCrypto.toBase64(nonce),
            keySalt = NaClCrypto.toBase64(salt)
        ))

        // When the upload fails, the new private key is wiped and the stored keys are left as they
        // were.
        storeResult.onFailure {
            NaClCrypto.wipe(privKey)
            return Result.failure(it)
        }

        // The keys are kept in memory only after the server has accepted the new record.
        privateKey = privKey
        publicKey = pubKey
        return Result.success(Unit)
    }

    fun decryptMessage(ciphertext: ByteArray, nonce: ByteArray, ephemeralPk: ByteArray): String? {
        val priv = privateKey ?: return null
        return NaClCrypto.decryptMessageEphemeral(ciphertext, nonce, ephemeralPk, priv)
    }

    /**
     * Holds one Base64 ciphertext, nonce and ephemeral public key for each recipient.
     */
    data class EncryptedDualMessage(
        val ciphertextAdmin: String,
        val nonceAdmin: String,
        val ephemeralPublicKeyAdmin: String,
        val ciphertextUser: String,
        val nonceUser: String,
        val ephemeralPublicKeyUser: String
    )

    /**
     * Seals the same plaintext twice, once to the admin public key and once to the user's, so each
     * side can decrypt its own copy.
     */
    fun encryptForBothPerspectives(
        plaintext: String,
        userPublicKey: ByteArray
    ): EncryptedDualMessage? {
        val adminPub = publicKey ?: return null

        // Each result is (ciphertext, nonce, ephemeral public key)
        val adminEnc = NaClCrypto.encryptMessageEphemeral(plaintext, adminPub)
        val userEnc = NaClCrypto.encryptMessageEphemeral(plaintext, userPublicKey)

        return EncryptedDualMessage(
            ciphertextAdmin = NaClCrypto.toBase64(adminEnc.first),
            nonceAdmin = NaClCrypto.toBase64(adminEnc.second),
            ephemeralPublicKeyAdmin = NaClCrypto.toBase64(adminEnc.third),
            ciphertextUser = NaClCrypto.toBase64(userEnc.first),
            nonceUser = NaClCrypto.toBase64(userEnc.second),
            ephemeralPublicKeyUser = NaClCrypto.toBase64(userEnc.third)
        )
    }
}
