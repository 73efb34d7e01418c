package com.m404.app.crypto

import com.m404.app.data.api.ThreadApi
import com.m404.app.security.SecureStorage
import com.m404.shared.model.EncryptedKeyData

/**
 * Gestionnaire de clés E2E pour l'app mobile.
 * Dérive et stocke les clés NaCl Box.
 */
class E2EKeyManager(private val secureStorage: SecureStorage) {

    companion object {
        private const val KEY_PRIVATE = "e2e_private_key"
        private const val KEY_PUBLIC = "e2e_public_key"
    }

    /** Vérifie si les clés sont déjà dérivées et stockées */
    fun hasKeys(): Boolean {
        // Both entries must be present, so a half-written pair counts as having no keys.
        return secureStorage.contains(KEY_PRIVATE) && secureStorage.contains(KEY_PUBLIC)
    }

    /** Récupère la clé privée */
    fun getPrivateKey(): ByteArray? {
        val b64 = secureStorage.get(KEY_PRIVATE) ?: return null
        // Corrupt base64 yields null, the same result as a missing entry.
        return try { NaClCrypto.fromBase64(b64) } catch (_: Exception) { null }
    }

    /** Récupère la clé publique */
    fun getPublicKey(): ByteArray? {
        val b64 = secureStorage.get(KEY_PUBLIC) ?: return null
        return try { NaClCrypto.fromBase64(b64) } catch (_: Exception) { null }
    }

    /** Stocke les clés depuis des valeurs base64 */
    fun storeKeys(privateKeyB64: String, publicKeyB64: String) {
        // The private key is written first, so if the process stops between the two writes,
        // hasKeys() still reports false.
        secureStorage.put(KEY_PRIVATE, privateKeyB64)
        secureStorage.put(KEY_PUBLIC, publicKeyB64)
    }

    /** Supprime les clés stockées */
    fun clearKeys() {
        secureStorage.remove(KEY_PRIVATE)
        secureStorage.remove(KEY_PUBLIC)
    }

    /**
     * Dérive les clés E2E à partir des credentials de l'utilisateur.
     * 1. Récupère l'encryptedKeyData depuis le serveur
     * 2. Dérive la clé de chiffrement à partir du nom d'utilisateur, du mot de passe et du sel
     * 3. Déchiffre la clé privée (secretbox)
     * 4. Stocke les clés localement
     */
    suspend fun deriveAndStoreKeys(
        username: String,
        password: String,
        api: ThreadApi
    ): Result<Unit> {
        // Récupérer les données chiffrées depuis le serveur
        val keysResult = api.getMyKeys()
        val keysResponse = keysResult.getOrElse { return Result.failure(it) }
        // The hasKeys flag alone is not trusted; both the key data and the public key must also be
        // non-null.
        if (!keysResponse.hasKeys || keysResponse.encryptedKeyData == null || keysResponse.publicKey == null) {
            return Result.failure(Exception("Aucune clé E2E sur le serveur"))
        }

        val encData: EncryptedKeyData = keysResponse.encryptedKeyData!!
        // These decodes are not wrapped in try, so malformed server data is thrown to the caller
        // instead of returned as a failure.
        val encryptedPrivateKey = NaClCrypto.fromBase64(encData.encryptedPrivateKey)
        val keyNonce = NaClCrypto.fromBase64(encData.keyNonce)
        val keySalt = NaClCrypto.fromBase64(encData.keySalt)

        // Dériver la clé de chiffrement
        val san = username + password
        // The input is the username followed directly by the password. Any change in order or
        // format gives a different key, and data stored on the server can then no longer be
        // decrypted.
        val derivedKey = NaClCrypto.deriveKey(san, keySalt)
            ?: return Result.failure(Exception("Erreur de dérivation de clé"))

        // Déchiffrer la clé privée NaCl
        val decryptedKey = NaClCrypto.decryptSecretBox(encryptedPrivateKey, keyNonce, derivedKey)
        // Wiped before checking the result, so the derived key is cleared on both the success and
        // failure paths.
        NaClCrypto.wipe(derivedKey)

        // Every secretbox failure is reported as a wrong password.
        if (decryptedKey == null) {
            return Result.failure(Exception("Mot de passe incorrect"))
        }

        // Stocker les clés en base64
        val privateB64 = NaClCrypto.toBase64(decryptedKey)
        // The public key is stored exactly as the server sent it, without decoding.
        storeKeys(privateB64, keysResponse.publicKey!!)
        NaClCrypto.wipe(decryptedKey)

        return Result.success(Unit)
    }
}
