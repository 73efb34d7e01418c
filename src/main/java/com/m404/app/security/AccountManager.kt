/*
 * Keeps up to ten saved logins on one device and switches between them without asking for the
 * password again. A registry of AccountSlot entries is stored as JSON in SecureStorage and
 * mirrored in StateFlows for the UI. When an account is left, its session values (cookies, E2E
 * keys, push token, cached SRM credentials and UI config) are copied under a "ma_<accountId>"
 * prefix, and they are copied back when the account is re-entered. A switch takes a snapshot,
 * tears down the session, restores the target, then logs in silently with credentials sealed under
 * a device-local master secret. A 2FA answer pauses the switch until complete2faSwitch or
 * cancelSwitch2fa runs, and init must run before any other member because storage is lateinit.
 */
package com.m404.app.security

import android.content.Context
import android.util.Log
import android.webkit.CookieManager
import com.goterl.lazysodium.SodiumAndroid
import com.m404.app.MarketplaceApp
import com.m404.app.crypto.AdminSupportKeyManager
import com.m404.app.crypto.GroupKeyManager
import com.m404.app.crypto.NaClCrypto
import com.m404.app.data.api.ThreadApi
import com.m404.app.ui.vendor.VendorOrderDetailViewModel
import com.m404.app.util.Constants
import com.m404.shared.network.HttpResult
import java.security.MessageDigest
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.Serializable
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

/**
 * Orchestrates multi-account switching by swapping session state in secure storage.
 */
object AccountManager {

    private const val TAG = "AccountManager"
    /**
     * Upper bound on slots; when a new username would be the eleventh, registerCurrentAccount
     * first evicts the least recently used slot that is not active.
     */
    private const val MAX_ACCOUNTS = 10

    /**
     * Global keys shared by all accounts: the JSON registry, the active id, and the Base64 master
     * secret that seals every account's credentials.
     */
    private const val KEY_REGISTRY = "ma_registry"
    private const val KEY_ACTIVE = "ma_active_account"
    private const val KEY_MASTER_SECRET = "ma_master_secret"

    /**
     * Per-account suffixes appended to "ma_<accountId>". Because every per-account key shares that
     * prefix, removeAccountData can drop one account with a single removeByPrefix call.
     */
    private const val SUFFIX_CRED_ENC = "_credentials_enc"
    private const val SUFFIX_CRED_NONCE = "_credentials_nonce"
    private const val SUFFIX_COOKIES = "_cookies"
    private const val SUFFIX_E2E_PRIVATE = "_e2e_private"
    private const val SUFFIX_E2E_PUBLIC = "_e2e_public"
    private const val SUFFIX_PUSH_TOKEN = "_push_token"
    private const val SUFFIX_SRM_USER = "_srm_username"
    private const val SUFFIX_SRM_PASS = "_srm_password"
    private const val SUFFIX_UI_CONFIG = "_ui_config"
    private const val SUFFIX_UI_CONFIG_ETAG = "_ui_config_etag"

    /**
     * Assigned only by init; any member that touches storage before then throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var storage: SecureStorage

    /**
     * Each change builds a new list and assigns it rather than editing in place, so collectors of
     * accounts see every update.
     */
    private val _accounts = MutableStateFlow<List<AccountSlot>>(emptyList())
    val accounts: StateFlow<List<AccountSlot>> = _accounts.asStateFlow()

    /**
     * Null until init finds a stored KEY_ACTIVE or an account registers; wipeAllAccounts sets it
     * back to null.
     */
    private val _activeAccountId = MutableStateFlow<String?>(null)
    val activeAccountId: StateFlow<String?> = _activeAccountId.asStateFlow()

    /**
     * Stays true only while switchToAccount holds switchMutex.
     */
    private val _isSwitching = MutableStateFlow(false)
    val isSwitching: StateFlow<Boolean> = _isSwitching.asStateFlow()

    /**
     * Set when silent re-auth asks for 2FA. It is cleared by cancelSwitch2fa, by a successful
     * complete2faSwitch and by wipeAllAccounts, but a rejected 2FA code leaves it set so the user
     * can retry.
     */
    private val _switchPending2fa = MutableStateFlow(false)
    val switchPending2fa: StateFlow<Boolean> = _switchPending2fa.asStateFlow()

    /** Tracks which account was active when the current switch started. */
    private var switchSourceAccountId: String? = null

    /**
     * Only switchToAccount takes this lock; cancelSwitch2fa, complete2faSwitch and
     * snapshotAndPrepareForNewLogin run without it.
     */
    private val switchMutex = Mutex()
    /**
     * ignoreUnknownKeys lets stored registry JSON with extra fields still decode, and
     * encodeDefaults writes default-valued fields into the saved JSON as well.
     */
    private val json = Json { ignoreUnknownKeys = true; encodeDefaults = true }

    // Keys cleared between accounts during a switch.
    private val SESSION_KEYS = listOf(
        "srm_cached_username", "srm_cached_password",
        "e2e_private_key", "e2e_public_key",
        "ui_config", "ui_config_etag",
        "push_anonymous_token",
    )

    /**
     * Loads the registry before the active id. GroupKeyManager is told about the active account
     * only when two or more slots exist, the same test that isMultiAccountEnabled uses.
     */
    fun init(secureStorage: SecureStorage) {
        storage = secureStorage
        loadRegistry()
        val activeId = storage.get(KEY_ACTIVE)
        _activeAccountId.value = activeId
        if (activeId != null && _accounts.value.size >= 2) {
            GroupKeyManager.setActiveAccount(activeId)
        }
    }

    /** Returns true if multi-account mode is active (2+ account slots exist). */
    fun isMultiAccountEnabled(): Boolean = _accounts.value.size >= 2

    /** Number of stored account slots. */
    val accountCount: Int get() = _accounts.value.size

    /**
     * Register the currently logged-in account after successful login.
     * Stores encrypted credentials so they can be used for silent re-auth on switch.
     */
    fun registerCurrentAccount(
        username: String,
        password: String,
        role: String,
        profilePictureUrl: String?,
        accountType: String,
        shopSlug: String?,
    ) {
        // Ids depend only on the lowercased username, so "Alice" and "alice" land in the same
        // slot.
        val accountId = deriveAccountId(username)
        val current = _accounts.value.toMutableList()

        // A repeat login for a known id replaces the slot at its existing position, refreshing its
        // timestamp and metadata.
        val existingIndex = current.indexOfFirst { it.accountId == accountId }
        val slot = AccountSlot(
            accountId = accountId,
            username = username,
            role = role,
            profilePictureUrl = profilePictureUrl,
            lastUsedTimestamp = System.currentTimeMillis(),
            accountType = accountType,
            shopSlug = shopSlug,
        )

        if (existingIndex >= 0) {
            current[existingIndex] = slot
        } else {
            // For example, with ten slots and a new username, the non-active slot with the
            // smallest lastUsedTimestamp loses both its stored data and its entry. If no
            // non-active slot exists, the list grows anyway.
            if (current.size >= MAX_ACCOUNTS) {
                val oldest = current
                    .filter { it.accountId != _activeAccountId.value }
                    .minByOrNull { it.lastUsedTimestamp }
                if (oldest != null) {
                    removeAccountData(oldest.accountId)
                    current.removeAll { it.accountId == oldest.accountId }
                }
            }
            current.add(slot)
        }

        // Credentials are resealed on every registration, so a changed password replaces the
        // stored one.
        storeCredentials(accountId, username, password)

        // The new account becomes active at once; memory is updated first, then the registry and
        // KEY_ACTIVE are persisted.
        _accounts.value = current
        _activeAccountId.value = accountId
        saveRegistry()
        storage.put(KEY_ACTIVE, accountId)
    }

    /**
     * Update metadata for the currently active account.
     */
    fun updateAccountMetadata(
        role: String?,
        profilePictureUrl: String?,
    ) {
        // Returns without change when there is no active account or when its slot is missing. A
        // null argument keeps the slot's current value.
        val activeId = _activeAccountId.value ?: return
        val current = _accounts.value.toMutableList()
        val index = current.indexOfFirst { it.accountId == activeId }
        if (index < 0) return

        current[index] = current[index].copy(
            role = role ?: current[index].role,
            profilePictureUrl = profilePictureUrl ?: current[index].profilePictureUrl,
        )
        _accounts.value = current
        saveRegistry()
    }

    /**
     * Switch to a different account.
     *
     * Steps:
     * 1. Snapshot current account state
     * 2. Tear down current session
     * 3. Restore target account credentials and state
     * 4. Attempt silent re-auth with stored credentials
     */
    suspend fun switchToAccount(
        accountId: String,
        context: Context,
    ): SwitchResult = switchMutex.withLock {
        // The finally block resets the flag even if performSwitch throws or the coroutine is
        // cancelled.
        _isSwitching.value = true
        try {
            performSwitch(accountId, context)
        } finally {
            _isSwitching.value = false
        }
    }

    private suspend fun performSwitch(
        accountId: String,
        context: Context,
    ): SwitchResult {
        val app = MarketplaceApp.instance

        // 1. Snapshot current account
        val outgoingAccountId = _activeAccountId.value
        // Kept so cancelSwitch2fa can return to this account. Only the success path and
        // cancelSwitch2fa clear it; after a 2FA request it still names the outgoing account.
        switchSourceAccountId = outgoingAccountId
        // The snapshot must come before teardownSession, which deletes the SESSION_KEYS and
        // cookies that snapshotAccount reads.
        if (outgoingAccountId != null) {
            snapshotAccount(outgoingAccountId)
        }

        // 2. Tear down current session
        teardownSession(app)

        // 3. Restore target account state
        restoreAccount(accountId)

        // 4. Get credentials for silent re-auth
        val credentials = decryptCredentials(accountId)
        // The session is already torn down at this point, so cancelSwitch2fa is used to restore
        // the outgoing account from its snapshot and log it back in.
        if (credentials == null) {
            Log.e(TAG, "Failed to decrypt credentials for account $accountId")
            cancelSwitch2fa()
            return SwitchResult.Failed("Impossible de restaurer les identifiants")
        }

        // 5. Silent re-auth
        return when (val outcome = silentReAuth(credentials.first, credentials.second, app)) {
            // The active id changes only after the server accepts the login. Then the last-used
            // stamp is updated and the shared managers restart against the new cookies.
            ReAuthOutcome.SUCCESS -> {
                switchSourceAccountId = null
                _activeAccountId.value = accountId
                storage.put(KEY_ACTIVE, accountId)
                GroupKeyManager.setActiveAccount(accountId)
                updateLastUsed(accountId)
                // Reinitialize shared singletons for the new session.
                app.uiConfigManager.initialize()
                app.uiConfigManager.startPeriodicRefresh()
                app.pushNotificationManager.initialize()
                app.helpManager.initialize()
                SwitchResult.Success
            }
            // Returns the decrypted credentials so that complete2faSwitch can log in again if
            // verification gets a 401. activeAccountId still names the outgoing account, and
            // switchSourceAccountId keeps it for a cancel.
            ReAuthOutcome.REQUIRES_2FA -> {
                _switchPending2fa.value = true
                SwitchResult.Requires2fa(credentials.first, credentials.second)
            }
            // A failed login puts the user back on the outgoing account when its stored
            // credentials still work.
            ReAuthOutcome.FAILED -> {
                cancelSwitch2fa()
                SwitchResult.Failed("Echec de la connexion")
            }
        }
    }

    /**
     * Save the outgoing account's full session state and tear down the active session,
     * so the login screen can be shown to add a new account.
     */
    suspend fun snapshotAndPrepareForNewLogin(context: Context) {
        // Unlike performSwitch, this leaves activeAccountId and switchSourceAccountId unchanged;
        // the next registerCurrentAccount sets the new active id.
        val app = MarketplaceApp.instance
        val outgoingAccountId = _activeAccountId.value
        if (outgoingAccountId != null) {
            snapshotAccount(outgoingAccountId)
        }
        teardownSession(app)
    }

    /**
     * Resume from a pending 2FA switch when the user cancels the 2FA dialog.
     * Attempts to restore the account the user was switching AWAY from,
     * so the session isn't left empty.
     */
    suspend fun cancelSwitch2fa() {
        // The source id is read and cleared before any work starts, so a second call returns at
        // once.
        _switchPending2fa.value = false

        val outgoingId = switchSourceAccountId
        switchSourceAccountId = null

        // With no recorded source, the session keeps whatever restoreAccount last put in place.
        if (outgoingId == null) return

        // Try to restore the outgoing account so the user stays logged in
        val app = MarketplaceApp.instance
        // Teardown removes the target account's restored values before the outgoing snapshot is
        // copied back.
        teardownSession(app)
        restoreAccount(outgoingId)

        val credentials = decryptCredentials(outgoingId)
        // If decryption or login fails, activeAccountId keeps its old value and the session holds
        // only the restored snapshot, without a fresh login.
        if (credentials != null) {
            val outcome = silentReAuth(credentials.first, credentials.second, app)
            if (outcome == ReAuthOutcome.SUCCESS) {
                _activeAccountId.value = outgoingId
                storage.put(KEY_ACTIVE, outgoingId)
                GroupKeyManager.setActiveAccount(outgoingId)
                app.uiConfigManager.initialize()
                app.uiConfigManager.startPeriodicRefresh()
                app.pushNotificationManager.initialize()
                app.helpManager.initialize()
                app.sessionRecoveryManager.cacheCredentials(credentials.first, credentials.second)
            }
        }
    }

    /**
     * Remove an account from the switch list.
     * If the account is currently active, this is a no-op.
     */
    fun removeAccount(accountId: String) {
        // The active account cannot be removed; the user must switch away from it first.
        if (accountId == _activeAccountId.value) return

        removeAccountData(accountId)
        val current = _accounts.value.toMutableList()
        current.removeAll { it.accountId == accountId }
        _accounts.value = current
        saveRegistry()
    }

    /**
     * Wipe all multi-account data.
     */
    fun wipeAllAccounts() {
        // Per-account data is removed before the registry so the slot ids are still known. The
        // live session and switchSourceAccountId are left untouched.
        for (slot in _accounts.value) {
            removeAccountData(slot.accountId)
        }
        storage.remove(KEY_REGISTRY)
        storage.remove(KEY_ACTIVE)
        storage.remove(KEY_MASTER_SECRET)
        _accounts.value = emptyList()
        _activeAccountId.value = null
        _switchPending2fa.value = false
    }

    // === Internal implementation ===

    private fun snapshotAccount(accountId: String) {
        // Each value is copied only when present, so a missing value leaves the account's earlier
        // snapshot in place instead of erasing it.
        val prefix = "ma_$accountId"

        // Snapshot cookies
        try {
            // Reads the cookies for BASE_URL as one "a=1; b=2" string. A failure is logged, and
            // the rest of the snapshot still runs.
            val cookies = CookieManager.getInstance().getCookie(Constants.BASE_URL)
            if (cookies != null) {
                storage.put(prefix + SUFFIX_COOKIES, cookies)
            }
        } catch (e: Exception) {
            Log.w(TAG, "Failed to snapshot cookies", e)
        }

        // Snapshot E2E keys
        val e2ePrivate = storage.get("e2e_private_key")
        val e2ePublic = storage.get("e2e_public_key")
        if (e2ePrivate != null) storage.put(prefix + SUFFIX_E2E_PRIVATE, e2ePrivate)
        if (e2ePublic != null) storage.put(prefix + SUFFIX_E2E_PUBLIC, e2ePublic)

        // Snapshot push token
        val pushToken = storage.get("push_anonymous_token")
        if (pushToken != null) storage.put(prefix + SUFFIX_PUSH_TOKEN, pushToken)

        // Snapshot SRM credentials
        val srmUser = storage.get("srm_cached_username")
        val srmPass = storage.get("srm_cached_password")
        if (srmUser != null) storage.put(prefix + SUFFIX_SRM_USER, srmUser)
        if (srmPass != null) storage.put(prefix + SUFFIX_SRM_PASS, srmPass)

        // Snapshot UI config
        val uiConfig = storage.get("ui_config")
        val uiEtag = storage.get("ui_config_etag")
        if (uiConfig != null) storage.put(prefix + SUFFIX_UI_CONFIG, uiConfig)
        if (uiEtag != null) storage.put(prefix + SUFFIX_UI_CONFIG_ETAG, uiEtag)

    }

    /**
     * Clears the in-memory managers first, then removes SESSION_KEYS from storage, then removes
     * every WebView cookie. Snapshot values saved under the "ma_" prefixes are not touched.
     */
    private suspend fun teardownSession(app: MarketplaceApp) {
        // Suspend push receiver for the outgoing account.
        app.pushNotificationManager.suspendForSwitch()

        AdminSupportKeyManager.lock()
        app.e2eKeyManager.clearKeys()
        app.uiConfigManager.logout()
        app.helpManager.clear()
        app.apiCacheManager.clear()
        // Wipe the statically cached password
        VendorOrderDetailViewModel.cachedPassword = null

        for (key in SESSION_KEYS) {
            storage.remove(key)
        }

        // removeAllCookies reports completion through a callback on the main thread;
        // suspendCoroutine waits for it so that flush and the later restoreAccount do not race the
        // removal. It removes cookies for every domain, not only BASE_URL.
        withContext(Dispatchers.Main) {
            suspendCoroutine { cont ->
                CookieManager.getInstance().removeAllCookies { cont.resume(Unit) }
            }
            CookieManager.getInstance().flush()
        }
    }

    /**
     * Splits the saved "a=1; b=2" string back into single cookies and sets each one on BASE_URL,
     * skipping blank pieces.
     */
    private fun restoreAccount(accountId: String) {
        val prefix = "ma_$accountId"

        val cookies = storage.get(prefix + SUFFIX_COOKIES)
        if (cookies != null) {
            val cookieManager = CookieManager.getInstance()
            cookies.split(";").forEach { cookie ->
                val trimmed = cookie.trim()
                if (trimmed.isNotEmpty()) {
                    cookieManager.setCookie(Constants.BASE_URL, trimmed)
                }
            }
            cookieManager.flush()
        }

        val e2ePrivate = storage.get(prefix + SUFFIX_E2E_PRIVATE)
        val e2ePublic = storage.get(prefix + SUFFIX_E2E_PUBLIC)
        // E2E keys are restored only as a pair; if either half is missing, neither is written.
        if (e2ePrivate != null && e2ePublic != null) {
            storage.put("e2e_private_key", e2ePrivate)
            storage.put("e2e_public_key", e2ePublic)
        }

        val pushToken = storage.get(prefix + SUFFIX_PUSH_TOKEN)
        if (pushToken != null) storage.put("push_anonymous_token", pushToken)

        val srmUser = storage.get(prefix + SUFFIX_SRM_USER)
        val srmPass = storage.get(prefix + SUFFIX_SRM_PASS)
        if (srmUser != null) storage.put("srm_cached_username", srmUser)
        if (srmPass != null) storage.put("srm_cached_password", srmPass)

        val uiConfig = storage.get(prefix + SUFFIX_UI_CONFIG)
        val uiEtag = storage.get(prefix + SUFFIX_UI_CONFIG_ETAG)
        if (uiConfig != null) storage.put("ui_config", uiConfig)
        if (uiEtag != null) storage.put("ui_config_etag", uiEtag)

        // GroupKeyManager points at the target before the login result is known. On failure,
        // cancelSwitch2fa points it back only if the outgoing login succeeds.
        GroupKeyManager.setActiveAccount(accountId)
    }

    // === Helpers ===

    @Serializable private data class LoginBody(val username: String, val password: String)

    /**
     * Raw HTTP GET (CSRF) → POST (login).
     * Does NOT start push, init keys, or load profile; callers handle post-login setup.
     */
    private suspend fun silentReAuth(
        username: String,
        password: String,
        app: MarketplaceApp,
    ): ReAuthOutcome {
        val httpClient = app.httpClient

        /**
         * Only an Error result from the GET is checked; its body is not read here.
         */
        val csrfResult = httpClient.get(Constants.LOGIN_URL)
        if (csrfResult is HttpResult.Error) {
            Log.w(TAG, "Switch re-auth: failed to fetch CSRF")
            return ReAuthOutcome.FAILED
        }

        val body = json.encodeToString(LoginBody(username, password))
        return when (val r = httpClient.post(Constants.LOGIN_URL, body)) {
            is HttpResult.Success -> {
                // 2FA is detected by a text match on the raw body, with or without a space after
                // the colon. Any other spacing does not match, and the response counts as SUCCESS.
                val is2fa = r.body.contains("\"requires_2fa\":true") ||
                    r.body.contains("\"requires_2fa\": true")
                if (is2fa) {
                    ReAuthOutcome.REQUIRES_2FA
                } else {
                    // Refresh session-recovery cache with these credentials.
                    app.sessionRecoveryManager.cacheCredentials(username, password)
                    ReAuthOutcome.SUCCESS
                }
            }
            else -> {
                // Every non-Success result, Unauthorized included, maps to FAILED.
                Log.w(TAG, "Switch re-auth failed: $r")
                ReAuthOutcome.FAILED
            }
        }
    }

    private enum class ReAuthOutcome { SUCCESS, REQUIRES_2FA, FAILED }

    sealed class SwitchResult {
        data object Success : SwitchResult()
        data class Failed(val reason: String) : SwitchResult()
        /** Account requires 2FA. */
        data class Requires2fa(val username: String, val password: String) : SwitchResult()
    }

    /**
     * Called when the user submits their 2FA code during an account switch.
     * On success, finalizes the switch. On session-expired, silently re-auths first.
     */
    suspend fun complete2faSwitch(
        accountId: String,
        code: String,
        username: String,
        password: String,
    ): SwitchResult {
        val app = MarketplaceApp.instance
        val httpClient = app.httpClient

        // Sends a body such as {"code":"123456"}. On a 401 it logs in again once and accepts only
        // REQUIRES_2FA, since a fresh login to a 2FA account should ask again; then it posts the
        // same code one more time.
        val verifyBody = json.encodeToString(mapOf("code" to code))
        var result = httpClient.post(Constants.TWO_FACTOR_VERIFY_URL, verifyBody)

        // Silent re-auth if session expired between login and 2FA submit
        if (result is HttpResult.Unauthorized) {
            Log.d(TAG, "2FA verify returned 401, attempting silent re-login")
            val reAuthOutcome = silentReAuth(username, password, app)
            if (reAuthOutcome != ReAuthOutcome.REQUIRES_2FA) {
                return SwitchResult.Failed("Session expirée.")
            }
            result = httpClient.post(Constants.TWO_FACTOR_VERIFY_URL, verifyBody)
        }

        // Success repeats performSwitch's finalisation, then derives E2E keys on
        // Dispatchers.Default. A derivation error is swallowed, so the switch still reports
        // Success.
        return when (result) {
            is HttpResult.Success -> {
                _switchPending2fa.value = false
                switchSourceAccountId = null
                _activeAccountId.value = accountId
                storage.put(KEY_ACTIVE, accountId)
                GroupKeyManager.setActiveAccount(accountId)
                updateLastUsed(accountId)
                app.sessionRecoveryManager.cacheCredentials(username, password)
                // Reinitialize shared singletons for the new account.
                app.uiConfigManager.initialize()
                app.uiConfigManager.startPeriodicRefresh()
                app.pushNotificationManager.initialize()
                app.helpManager.initialize()
                try {
                    val threadApi = ThreadApi(httpClient, app.apiCacheManager)
                    withContext(Dispatchers.Default) {
                        app.e2eKeyManager.deriveAndStoreKeys(username, password, threadApi)
                    }
                } catch (_: Exception) { /* key derivation failure doesn't block the switch */ }
                SwitchResult.Success
            }
            is HttpResult.Error -> when (result.code) {
                // For example, an Error with code 400 and message {"error":"text"} yields
                // Failed("text"). A message that is not a string map falls back to the generic
                // text.
                429 -> SwitchResult.Failed("Trop de tentatives. Patientez quelques minutes.")
                else -> {
                    val msg = try {
                        json.decodeFromString<Map<String, String>>(result.message)["error"]
                    } catch (_: Exception) { null }
                    SwitchResult.Failed(msg ?: "Code 2FA invalide")
                }
            }
            else -> SwitchResult.Failed("Code 2FA invalide")
        }
    }

    /**
     * Creates 32 random bytes through libsodium on first use and stores them as Base64 under
     * KEY_MASTER_SECRET. Later calls decode the stored value, so every account's credentials are
     * sealed under the same key.
     */
    private fun getOrCreateMasterSecret(): ByteArray {
        val existing = storage.get(KEY_MASTER_SECRET)
        if (existing != null) return NaClCrypto.fromBase64(existing)

        val secret = ByteArray(32)
        SodiumAndroid().randombytes_buf(secret, secret.size)
        storage.put(KEY_MASTER_SECRET, NaClCrypto.toBase64(secret))
        return secret
    }

    private fun storeCredentials(accountId: String, username: String, password: String) {
        val prefix = "ma_$accountId"
        val master = getOrCreateMasterSecret()
        val plaintext = "$username\u0000$password".toByteArray(Charsets.UTF_8)
        // The ciphertext and the nonce returned with it are stored side by side as Base64 under
        // the account's prefix.
        val (ciphertext, nonce) = NaClCrypto.encryptSecretBox(plaintext, master)
        storage.put(prefix + SUFFIX_CRED_ENC, NaClCrypto.toBase64(ciphertext))
        storage.put(prefix + SUFFIX_CRED_NONCE, NaClCrypto.toBase64(nonce))
        // The master key and plaintext buffers are wiped once they are no longer needed.
        NaClCrypto.wipe(master)
        NaClCrypto.wipe(plaintext)
    }

    private fun decryptCredentials(accountId: String): Pair<String, String>? {
        val prefix = "ma_$accountId"
        val encB64 = storage.get(prefix + SUFFIX_CRED_ENC) ?: return null
        val nonceB64 = storage.get(prefix + SUFFIX_CRED_NONCE) ?: return null
        // A missing master secret, or one that fails to decode, makes this return null.
        val master = try {
            val b64 = storage.get(KEY_MASTER_SECRET) ?: return null
            NaClCrypto.fromBase64(b64)
        } catch (e: Exception) { return null }

        val ciphertext = NaClCrypto.fromBase64(encB64)
        val nonce = NaClCrypto.fromBase64(nonceB64)
        val plaintext = NaClCrypto.decryptSecretBox(ciphertext, nonce, master)
        NaClCrypto.wipe(master)

        // decryptSecretBox yields null when the ciphertext, nonce and key do not match.
        if (plaintext == null) return null
        val parts = String(plaintext, Charsets.UTF_8).split('\u0000', limit = 2)
        NaClCrypto.wipe(plaintext)
        // Anything other than exactly two parts, such as a plaintext with no NUL, counts as
        // unreadable.
        return if (parts.size == 2) parts[0] to parts[1] else null
    }

    private fun deriveAccountId(username: String): String {
        val hash = MessageDigest.getInstance("SHA-256")
            .digest(username.lowercase().toByteArray(Charsets.UTF_8))
        // Keeps the first 8 of the 32 digest bytes, each written as two lowercase hex digits, so
        // every id is 16 characters long. "%02x" prints a negative Byte as its unsigned value, for
        // example -1 becomes "ff".
        return hash.take(8).joinToString("") { "%02x".format(it) }
    }

    private fun loadRegistry() {
        // A missing key leaves the list empty. Corrupt JSON is logged and empties the list in
        // memory, but the stored text stays until the next saveRegistry.
        val stored = storage.get(KEY_REGISTRY) ?: return
        try {
            _accounts.value = json.decodeFromString<List<AccountSlot>>(stored)
        } catch (e: Exception) {
            Log.e(TAG, "Failed to parse account registry", e)
            _accounts.value = emptyList()
        }
    }

    private fun saveRegistry() {
        // The whole list is rewritten on every save.
        storage.put(KEY_REGISTRY, json.encodeToString(_accounts.value))
    }

    private fun updateLastUsed(accountId: String) {
        val current = _accounts.value.toMutableList()
        // An unknown id is ignored and nothing is saved.
        val index = current.indexOfFirst { it.accountId == accountId }
        if (index >= 0) {
            current[index] = current[index].copy(lastUsedTimestamp = System.currentTimeMillis())
            _accounts.value = current
            saveRegistry()
        }
    }

    private fun removeAccountData(accountId: String) {
        // Since every id is exactly 16 hex characters and each suffix begins with "_", "ma_<id>"
        // matches only this account's keys, never another account's or the global ma_ keys.
        storage.removeByPrefix("ma_$accountId")
        GroupKeyManager.clearForAccount(accountId)
    }
}
