package com.m404.app.security

import android.content.Context
import android.content.SharedPreferences
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey
import com.m404.app.util.Constants

/**
 * Key/value store for secrets (PIN material, credentials, keys, session data).
 * Keys and values are encrypted with a Keystore-backed master key (EncryptedSharedPreferences).
 */
class SecureStorage(context: Context) {

    private val prefs: SharedPreferences = EncryptedSharedPreferences.create(
        context,
        Constants.PREFS_NAME,
        MasterKey.Builder(context)
            .setKeyScheme(MasterKey.KeyScheme.AES256_GCM)
            .build(),
        EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
        EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM
    )

    fun put(key: String, value: String) {
        prefs.edit().putString(key, value).apply()
    }

    fun get(key: String): String? = prefs.getString(key, null)

    fun remove(key: String) {
        prefs.edit().remove(key).apply()
    }

    fun contains(key: String): Boolean = prefs.contains(key)

    /** Removes every entry whose key starts with [prefix], in one edit. */
    fun removeByPrefix(prefix: String) = removeWhere { it.startsWith(prefix) }

    /**
     * Wipes the account data. The device's onboarding flags stay, so a signed-out device goes to
     * login, where the full logout sends it, rather than back through first-launch onboarding.
     */
    fun clear() = removeWhere { !it.startsWith("onboarding_") }

    private fun removeWhere(matches: (String) -> Boolean) {
        val editor = prefs.edit()
        prefs.all.keys.filter(matches).forEach { editor.remove(it) }
        editor.apply()
    }
}
