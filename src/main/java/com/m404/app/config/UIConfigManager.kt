/*
 * Keeps a server-driven UI configuration in a StateFlow, loading it first from secure storage and
 * then refreshing it over HTTP, sending the stored ETag so an unchanged config can come back as
 * NotModified. fetchConfig and fetchBadges each launch on an IO coroutine scope, and badge counts
 * are merged into the current config rather than replacing it. On Unauthorized, both try one
 * silent re-auth and then call themselves again with retryAfterReAuth set. A 2FA requirement stops
 * periodic refresh and raises needs2faReAuth until complete2faReAuth or cancel2faReAuth clears it.
 * Logout, cancellation and failed re-auth all clear the auth flag, the config, the cached body and
 * the ETag together.
 */
package com.m404.app.config

import com.m404.app.MarketplaceApp
import com.m404.app.network.TorAwareHttpClient
import com.m404.app.security.SecureStorage
import com.m404.app.security.SessionRecoveryManager
import com.m404.app.util.Constants
import com.m404.shared.network.HttpResult
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.serialization.json.Json

class UIConfigManager(
    private val httpClient: TorAwareHttpClient,
    private val secureStorage: SecureStorage
) {
    companion object {
        private const val CACHE_KEY_CONFIG = "ui_config"
        private const val CACHE_KEY_ETAG = "ui_config_etag"
        /**
         * 5 * 60 * 1000 = 300000 ms, so the config is polled every five minutes, while badges use
         * 60000 ms, one minute.
         */
        private const val CONFIG_REFRESH_INTERVAL_MS = 5 * 60 * 1000L
        private const val BADGE_REFRESH_INTERVAL_MS = 60 * 1000L
        private const val MAX_RETRIES = 3
        /**
         * With MAX_RETRIES 3, errors wait 3000, 6000 and then 12000 ms, and the fourth consecutive
         * error ends the attempt, so at most four requests are made.
         */
        private const val RETRY_BASE_MS = 3000L
    }

    private enum class ReAuthOutcome {
        Success,
        Requires2fa,
        Failed,
    }

    private val json = Json { ignoreUnknownKeys = true; coerceInputValues = true }
    /**
     * Restored from storage by loadCachedConfig, updated on each successful fetch and set to null
     * by clearCache.
     */
    private var cachedEtag: String? = null
    private var configRefreshJob: Job? = null
    private var badgeRefreshJob: Job? = null

    private val _config = MutableStateFlow<UIConfig?>(null)
    val config: StateFlow<UIConfig?> = _config.asStateFlow()

    private val _isAuthenticated = MutableStateFlow(false)
    val isAuthenticated: StateFlow<Boolean> = _isAuthenticated.asStateFlow()

    // ── 2FA re-auth during background operations ────────────────────────
    internal val _needs2faReAuth = MutableStateFlow(false)
    val needs2faReAuth: StateFlow<Boolean> = _needs2faReAuth.asStateFlow()

    private val scope = CoroutineScope(Dispatchers.IO)

    /**
     * The cached config is published synchronously so observers have a value before the network
     * answers, because fetchConfig only launches a coroutine and returns at once.
     */
    fun initialize() {
        loadCachedConfig()
        fetchConfig()
    }

    /**
     * retryAfterReAuth marks the single retry after a successful re-auth, so a second Unauthorized
     * clears state instead of re-authenticating in a loop.
     */
    fun fetchConfig(retryAfterReAuth: Boolean = false) {
        scope.launch {
            var retryCount = 0
            while (retryCount <= MAX_RETRIES) {
                when (val result = httpClient.get(Constants.UI_CONFIG_URL, etag = cachedEtag)) {
                    is HttpResult.Success -> {
                        // A body that fails to parse is swallowed, which leaves the previous
                        // config and cache in place and ends the attempt without retrying.
                        try {
                            val config = json.decodeFromString<UIConfig>(result.body)
                            _config.value = config
                            _isAuthenticated.value = true
                            // The response ETag wins, and the config's own etag field is used only
                            // when the response has none.
                            cachedEtag = result.etag ?: config.etag
                            secureStorage.put(CACHE_KEY_CONFIG, result.body)
                            secureStorage.put(CACHE_KEY_ETAG, cachedEtag ?: "")
                        } catch (_: Exception) {}
                        return@launch
                    }
                    is HttpResult.NotModified -> {
                        // The config already held, usually from the cache, stays in place, and
                        // only the auth flag is refreshed.
                        _isAuthenticated.value = true
                        return@launch
                    }
                    is HttpResult.Unauthorized -> {
                        if (retryAfterReAuth) {
                            // Already retried once — give up
                            _isAuthenticated.value = false
                            _config.value = null
                            clearCache()
                            return@launch
                        }
                        when (attemptSilentReAuth()) {
                            // The retry runs in a new coroutine, so this one returns immediately.
                            ReAuthOutcome.Success -> { fetchConfig(retryAfterReAuth = true); return@launch }
                            ReAuthOutcome.Requires2fa -> {
                                // Periodic jobs are stopped so the timers do not keep hitting the
                                // server while a code is awaited, and complete2faReAuth restarts
                                // them.
                                stopPeriodicRefresh()
                                _needs2faReAuth.value = true
                                return@launch
                            }
                            ReAuthOutcome.Failed -> {
                                _isAuthenticated.value = false
                                _config.value = null
                                clearCache()
                                return@launch
                            }
                        }
                    }
                    is HttpResult.Error -> {
                        retryCount++
                        if (retryCount > MAX_RETRIES) return@launch
                        // The shift is evaluated as 1 shl (retryCount - 1), giving multipliers 1,
                        // 2 and 4 for retries one to three.
                        delay(RETRY_BASE_MS * (1 shl retryCount - 1))
                    }
                }
            }
        }
    }

    /**
     * Fetch live badge counts and merge them into the current config.
     * If unauthorized, tries a silent re-auth once before clearing auth.
     */
    fun fetchBadges(retryAfterReAuth: Boolean = false) {
        scope.launch {
            when (val result = httpClient.get(Constants.BADGES_URL)) {
                is HttpResult.Success -> {
                    try {
                        val badges = json.decodeFromString<BadgeResponse>(result.body)
                        // Badges that arrive before any config is loaded are dropped, because
                        // there is nothing to merge them into.
                        val current = _config.value ?: return@launch
                        _config.value = current.copy(
                            user = current.user.copy(
                                unreadMessages = badges.unreadMessages,
                                cartCount = badges.cartCount,
                            ),
                            navigation = current.navigation.copy(
                                sidebar = updateBadges(current.navigation.sidebar, badges),
                                bottomNav = updateBadges(current.navigation.bottomNav, badges),
                            )
                        )
                    } catch (_: Exception) {}
                }
                is HttpResult.Unauthorized -> {
                    if (retryAfterReAuth) {
                        _isAuthenticated.value = false
                        _config.value = null
                        clearCache()
                        return@launch
                    }
                    when (attemptSilentReAuth()) {
                        // No retry is attempted for Error or NotModified below, and the next
                        // periodic tick fetches badges again.
                        ReAuthOutcome.Success -> { fetchBadges(retryAfterReAuth = true) }
                        ReAuthOutcome.Requires2fa -> {
                            stopPeriodicRefresh()
                            _needs2faReAuth.value = true
                        }
                        ReAuthOutcome.Failed -> {
                            _isAuthenticated.value = false
                            _config.value = null
                            clearCache()
                        }
                    }
                }
                is HttpResult.Error, is HttpResult.NotModified -> {}
            }
        }
    }

    fun startPeriodicRefresh() {
        // Existing loops are cancelled first, so calling this repeatedly never stacks extra
        // polling jobs.
        stopPeriodicRefresh()
        configRefreshJob = scope.launch {
            while (true) {
                // The delay comes before the fetch, so the first periodic request happens one full
                // interval after starting.
                delay(CONFIG_REFRESH_INTERVAL_MS)
                fetchConfig()
            }
        }
        badgeRefreshJob = scope.launch {
            while (true) {
                delay(BADGE_REFRESH_INTERVAL_MS)
                fetchBadges()
            }
        }
    }

    fun stopPeriodicRefresh() {
        configRefreshJob?.cancel(); configRefreshJob = null
        badgeRefreshJob?.cancel(); badgeRefreshJob = null
    }

    fun loadCachedConfig() {
        // With nothing cached, the current state and ETag are left untouched.
        val cached = secureStorage.get(CACHE_KEY_CONFIG) ?: return
        cachedEtag = secureStorage.get(CACHE_KEY_ETAG)
        // A cached body that no longer decodes is wiped along with its ETag, so the next fetch is
        // unconditional.
        try {
            _config.value = json.decodeFromString<UIConfig>(cached)
            _isAuthenticated.value = true
        } catch (_: Exception) { clearCache() }
    }

    /**
     * Sets only the flag, without touching the config or starting any fetch.
     */
    fun markAuthenticated() {
        _isAuthenticated.value = true
    }

    /**
     * Clears local state before the stored credentials, so later silent re-auth attempts find no
     * credentials and return Failed.
     */
    fun logout() {
        stopPeriodicRefresh()
        _isAuthenticated.value = false
        _needs2faReAuth.value = false
        _config.value = null
        clearCache()
        // Clear stored credentials
        MarketplaceApp.instance.sessionRecoveryManager.clearCredentials()
    }

    /**
     * Complete a 2FA re-auth that was triggered by a background request.
     */
    fun complete2faReAuth(code: String, onResult: (Boolean) -> Unit) {
        // onResult is invoked on the IO dispatcher, not on the caller's thread.
        scope.launch {
            val recovery = MarketplaceApp.instance.sessionRecoveryManager
            when (val result = recovery.complete2fa(code)) {
                is SessionRecoveryManager.ReAuthResult.Success -> {
                    _needs2faReAuth.value = false
                    // Passing true means another Unauthorized right after 2FA clears the session
                    // instead of prompting again.
                    fetchConfig(retryAfterReAuth = true)
                    startPeriodicRefresh()
                    onResult(true)
                }
                else -> onResult(false)
            }
        }
    }

    /**
     * Cancel a pending 2FA re-auth — clears auth state and the cached config.
     */
    fun cancel2faReAuth() {
        // Periodic refresh stays stopped here, since the 2FA path already cancelled it.
        _needs2faReAuth.value = false
        _isAuthenticated.value = false
        _config.value = null
        clearCache()
    }

    /**
     * Try to silently re-establish a session using stored credentials.
     */
    private suspend fun attemptSilentReAuth(): ReAuthOutcome {
        val recovery = MarketplaceApp.instance.sessionRecoveryManager
        // Without stored credentials the outcome is Failed and no network request is made.
        if (!recovery.hasCredentials()) return ReAuthOutcome.Failed
        return when (val result = recovery.silentReAuth()) {
            is SessionRecoveryManager.ReAuthResult.Success -> ReAuthOutcome.Success
            is SessionRecoveryManager.ReAuthResult.Requires2fa -> ReAuthOutcome.Requires2fa
            is SessionRecoveryManager.ReAuthResult.Failed -> ReAuthOutcome.Failed
        }
    }

    private fun clearCache() {
        secureStorage.remove(CACHE_KEY_CONFIG)
        secureStorage.remove(CACHE_KEY_ETAG)
        cachedEtag = null
    }

    /**
     * Only items whose badgeSource names a known count are changed, and a zero count becomes a
     * null badge; for example, cartCount 0 hides the cart badge while 3 shows 3.
     */
    private fun updateBadges(items: List<NavigationItem>, badges: BadgeResponse): List<NavigationItem> =
        items.map { item ->
            when (item.badgeSource) {
                "unread_messages" -> item.copy(badge = if (badges.unreadMessages > 0) badges.unreadMessages else null)
                "cart_count" -> item.copy(badge = if (badges.cartCount > 0) badges.cartCount else null)
                else -> item
            }
        }
}
