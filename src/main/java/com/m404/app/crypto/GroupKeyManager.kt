/*
 * Keeps group encryption keys in EncryptedSharedPreferences, one base64 entry per thread and
 * epoch, under the active account's prefix. init must run before anything else: until then prefs
 * is null, so stores and clears do nothing and lookups return null or false. setActiveAccount
 * changes the prefix that prefKey and the per-thread scans use, so it must be set before an
 * account's keys are read or written. decryptEnvelope does not touch storage and returns raw key
 * bytes or null.
 */
package com.m404.app.crypto

import android.content.Context
import android.content.SharedPreferences
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey
import com.m404.shared.model.GroupKeyEnvelopeDto

/**
 * Gestionnaire de clés de groupe pour l'app Android.
 * Stocke les cles par (threadId, epochId) dans EncryptedSharedPreferences.
 *
 * Format de clé de préférence : "acctPrefix_threadId_epochId"
 * acctPrefix = "" (aucun compte actif) ou "accountId_"
 */
object GroupKeyManager {
    private const val PREFS_NAME = "group_keys_prefs"
    private var prefs: SharedPreferences? = null
    private var activeAccountPrefix = ""

    fun init(context: Context) {
        // Repeated calls keep the first instance, so later contexts are ignored.
        if (prefs != null) return
        val masterKey = MasterKey.Builder(context)
            .setKeyScheme(MasterKey.KeyScheme.AES256_GCM)
            .build()
        prefs = EncryptedSharedPreferences.create(
            context,
            PREFS_NAME,
            masterKey,
            EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
            EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM
        )
    }

    /**
     * Définit l'utilisateur actif pour le cloisonnement des clés.
     * Non thread-safe — appeler depuis le thread principal ou depuis une coroutine sérialisée.
     */
    fun setActiveAccount(accountId: String?) {
        // Example: accountId "a1" gives prefix "a1_", so thread "t" and epoch "e" are stored under
        // "a1_t_e"; a null accountId gives just "t_e".
        activeAccountPrefix = if (accountId != null) "${accountId}_" else ""
    }

    private fun prefKey(threadId: String, epochId: String) =
        "${activeAccountPrefix}${threadId}_${epochId}"

    fun storeEpochKey(threadId: String, epochId: String, groupKey: ByteArray) {
        prefs?.edit()?.putString(prefKey(threadId, epochId), NaClCrypto.toBase64(groupKey))?.apply()
    }

    fun getEpochKey(threadId: String, epochId: String): ByteArray? {
        val stored = prefs?.getString(prefKey(threadId, epochId), null) ?: return null
        return try {
            NaClCrypto.fromBase64(stored)
        } catch (e: Exception) {
            null
        }
    }

    fun hasKeysForThread(threadId: String): Boolean {
        val sharedPrefs = prefs ?: return false
        // The trailing underscore stops thread "t1" from matching the keys of thread "t10".
        val prefix = "${activeAccountPrefix}${threadId}_"
        return sharedPrefs.all?.keys?.any { it.startsWith(prefix) } ?: false
    }

    fun clearKeysForThread(threadId: String) {
        val sharedPrefs = prefs ?: return
        val editor = sharedPrefs.edit() ?: return
        val prefix = "${activeAccountPrefix}${threadId}_"
        // All removals go into one editor and are applied asynchronously together.
        sharedPrefs.all?.keys?.filter { it.startsWith(prefix) }?.forEach { editor.remove(it) }
        editor.apply()
    }

    fun clearForAccount(accountId: String) {
        val sharedPrefs = prefs ?: return
        val editor = sharedPrefs.edit() ?: return
        // Uses the given account rather than the active prefix, so any account can be cleared;
        // keys stored with no account have no such prefix and remain.
        val prefix = "${accountId}_"
        sharedPrefs.all?.keys?.filter { it.startsWith(prefix) }?.forEach { editor.remove(it) }
        editor.apply()
    }

    fun clearAll() {
        // Removes every account's keys, including those stored with no account prefix.
        prefs?.edit()?.clear()?.apply()
    }

    /**
     * Déchiffre une enveloppe de distribution de clé de groupe.
     */
    fun decryptEnvelope(envelope: GroupKeyEnvelopeDto, myPrivateKey: ByteArray): ByteArray? {
        return try {
            val encryptedKey = NaClCrypto.fromBase64(envelope.encryptedKey)
            val nonce = NaClCrypto.fromBase64(envelope.nonce)
            val senderPub = NaClCrypto.fromBase64(envelope.senderPublicKey)
            NaClCrypto.decryptGroupKeyEnvelope(encryptedKey, nonce, senderPub, myPrivateKey)
        } catch (e: Exception) {
            null
        }
    }
}
