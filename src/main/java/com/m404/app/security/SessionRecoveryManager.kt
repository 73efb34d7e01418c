package com.m404.app.security

import android.util.Log
import com.m404.app.network.TorAwareHttpClient
import com.m404.app.util.Constants
import com.m404.shared.network.HttpResult
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonPrimitive

/**
 * Silent re-authentication: caches credentials in secure storage and re-submits them to the login endpoint.
 */
class SessionRecoveryManager(
    private val httpClient: TorAwareHttpClient,
    private val secureStorage: SecureStorage
) {
    private val reAuthMutex = Mutex()

    /**
     * Volatile so isReAuthInProgress sees the latest value from other threads without taking the
     * mutex.
     */
    @Volatile
    private var isReAuthenticating = false

    // ── Credential caching ───────────────────────────────────────────────────

    /**
     * Cache credentials in secure storage for silent re-auth.
     */
    fun cacheCredentials(username: String, password: String) {
        secureStorage.put(SRM_USERNAME_KEY, username)
        secureStorage.put(SRM_PASSWORD_KEY, password)
    }

    /**
     * Both values must be present; one alone counts as no credentials.
     */
    fun hasCredentials(): Boolean =
        secureStorage.get(SRM_USERNAME_KEY) != null &&
        secureStorage.get(SRM_PASSWORD_KEY) != null

    /**
     * Get the cached password, or null if none is cached.
     */
    fun getPassword(): String? = secureStorage.get(SRM_PASSWORD_KEY)

    // ── Silent re-auth ───────────────────────────────────────────────────────

    fun isReAuthInProgress(): Boolean = isReAuthenticating

    /**
     * Attempt silent re-authentication.
     * - Acquires a mutex so only one re-auth runs at a time
     * - Sets isReAuthenticating while the attempt is running
     * - Fetches fresh CSRF token, re-submits cached credentials
     * - On 2FA prompt: returns [ReAuthResult.Requires2fa]
     * - On success: returns [ReAuthResult.Success]
     * - On failure: returns [ReAuthResult.Failed]
     */
    suspend fun silentReAuth(): ReAuthResult = reAuthMutex.withLock {
        // Set after the lock is taken, so the flag is true only while an attempt holds the mutex,
        // not while callers wait for it.
        isReAuthenticating = true
        try {
            // A missing username or password fails before any request; finally still clears the
            // flag.
            val username = secureStorage.get(SRM_USERNAME_KEY) ?: return ReAuthResult.Failed
            val password = secureStorage.get(SRM_PASSWORD_KEY) ?: return ReAuthResult.Failed

            // Fetch fresh CSRF token first
            val csrfResult = httpClient.get(Constants.LOGIN_URL)
            // Only an Error result aborts here; any other result continues to the login post.
            if (csrfResult is HttpResult.Error) {
                Log.w(TAG, "Silent re-auth: failed to fetch CSRF")
                return ReAuthResult.Failed
            }

            // Submit login body
            val loginBody = Json.encodeToString(
                LoginBody.serializer(),
                LoginBody(username = username, password = password)
            )
            return when (val result = httpClient.post(Constants.LOGIN_URL, loginBody)) {
                is HttpResult.Success -> {
                    // Only these two exact spellings count as a 2FA prompt; any other successful
                    // body is treated as logged in.
                    if (result.body.contains("\"requires_2fa\":true") ||
                        result.body.contains("\"requires_2fa\": true")
                    ) {
                        Log.d(TAG, "Silent re-auth: 2FA required")
                        ReAuthResult.Requires2fa
                    } else {
                        Log.d(TAG, "Silent re-auth: success")
                        ReAuthResult.Success
                    }
                }
                is HttpResult.Unauthorized -> {
                    Log.w(TAG, "Silent re-auth: credentials rejected")
                    // Deleting rejected credentials makes later attempts fail at the null checks
                    // instead of resubmitting the same pair.
                    clearCredentials()
                    ReAuthResult.Failed
                }
                else -> {
                    Log.w(TAG, "Silent re-auth: unexpected result $result")
                    ReAuthResult.Failed
                }
            }
        } finally {
            isReAuthenticating = false
        }
    }

    /**
     * Submit a 2FA code on the verify endpoint after silentReAuth returns Requires2fa.
     */
    suspend fun complete2fa(code: String): ReAuthResult = reAuthMutex.withLock {
        // Shares the mutex with silentReAuth, so a code submission never interleaves with a login
        // attempt.
        isReAuthenticating = true
        try {
            // JsonPrimitive renders the code as a quoted, escaped JSON string, so a code
            // containing quotes cannot break the body; 123456 becomes {"code":"123456"}.
            val body = """{"code":${JsonPrimitive(code)}}"""
            return when (val result = httpClient.post(Constants.TWO_FACTOR_VERIFY_URL, body)) {
                is HttpResult.Success -> {
                    Log.d(TAG, "2FA verification: success")
                    ReAuthResult.Success
                }
                else -> {
                    Log.w(TAG, "2FA verification: failed $result")
                    ReAuthResult.Failed
                }
            }
        } finally {
            isReAuthenticating = false
        }
    }

    fun clearCredentials() {
        secureStorage.remove(SRM_USERNAME_KEY)
        secureStorage.remove(SRM_PASSWORD_KEY)
    }

    // ── Helpers ──────────────────────────────────────────────────────────────

    @Serializable
    private data class LoginBody(val username: String, val password: String)

    sealed class ReAuthResult {
        data object Success : ReAuthResult()
        data object Requires2fa : ReAuthResult()
        data object Failed : ReAuthResult()
    }

    companion object {
        private const val TAG = "SessionRecoveryManager"
        private const val SRM_USERNAME_KEY = "srm_cached_username"
        private const val SRM_PASSWORD_KEY = "srm_cached_password"
    }
}
