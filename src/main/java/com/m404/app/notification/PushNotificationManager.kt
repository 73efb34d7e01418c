/*
 * Keeps this device registered for encrypted push and turns incoming events into system
 * notifications. initialize gets an anonymous token through PushApi or reuses the stored one,
 * streams events through NtfyClient, and runs a monitor that polls PushApi.fetchMyPending when the
 * stream looks unhealthy; without any token it polls on the user's interval instead. Both the
 * stream callback and every poll feed handleEncryptedNotification, which decrypts with the E2E
 * private key, parses JSON and passes the result to showNotification. The token, the job handles
 * and isFallbackActive are shared state: stop, suspendForSwitch and reinitialize cancel the jobs
 * and disconnect the client before clearing it, and connectionState is recomputed from that state.
 */
package com.m404.app.notification

import android.Manifest
import android.content.pm.PackageManager
import android.os.Build
import android.util.Log
import androidx.core.content.ContextCompat
import com.m404.app.MarketplaceApp
import com.m404.app.R
import com.m404.app.crypto.NaClCrypto
import com.m404.shared.api.PushApi
import com.m404.shared.error.ApiException
import com.m404.shared.model.DecryptedNotification
import com.m404.shared.model.EncryptedNotification
import com.m404.shared.model.NotificationType
import java.security.MessageDigest
import java.security.SecureRandom
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.serialization.json.Json

/**
 * Manages push notification lifecycle: subscribe → stream → decrypt → display.
 * Reuses the existing E2E private key for decryption.
 */
class PushNotificationManager(private val pushApi: PushApi) {

    /**
     * Keys in secureStorage: the device id is never removed here, while the anonymous token is
     * removed by stop() and reused by initialize() when present.
     */
    companion object {
        private const val TAG = "PushNotificationManager"
        const val KEY_DEVICE_ID = "push_device_id"
        private const val KEY_ANONYMOUS_TOKEN = "push_anonymous_token"
    }

    /**
     * States shown to the UI; apart from direct resets to Inactive during teardown,
     * updateConnectionState picks one from the fallback flag, the stream state and the token.
     */
    sealed class PushConnectionState {
        data object Connecting : PushConnectionState()
        data object Clearnet : PushConnectionState()
        data object TorFallback : PushConnectionState()
        data object Disconnected : PushConnectionState()
        data object Inactive : PushConnectionState()
    }

    /**
     * SupervisorJob keeps a failure in one launched job (init, stream, monitor, collector) from
     * cancelling the others; all run on the IO dispatcher.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    /**
     * Unknown fields in a decrypted payload are ignored instead of failing decodeFromString.
     */
    private val json = Json { ignoreUnknownKeys = true }
    internal val ntfyClient = NtfyClient()

    /**
     * initialize() treats a non-null ntfyJob or fallbackJob as already started, so the teardown
     * paths set both back to null.
     */
    private var ntfyJob: Job? = null
    private var fallbackJob: Job? = null
    private var ntfyStateCollectorJob: Job? = null
    private var initJob: Job? = null
    /**
     * In-memory copy of the token stored under KEY_ANONYMOUS_TOKEN; null means no subscription,
     * which ensureConnected and updateConnectionState rely on.
     */
    private var anonymousToken: String? = null
    var deviceId: String? = null
        private set

    // Observable connection state for UI
    private val _connectionState = MutableStateFlow<PushConnectionState>(PushConnectionState.Inactive)
    val connectionState: StateFlow<PushConnectionState> = _connectionState.asStateFlow()

    // Debug stats
    @Volatile var notificationsReceived: Int = 0
        private set
    /**
     * notificationsReceived counts every call to handleEncryptedNotification, decrypted counts
     * parsed payloads, displayed counts bridge calls that returned, and failed counts a missing
     * key, a null decryption or a thrown error; reinitialize() zeroes them, stop() and
     * suspendForSwitch() leave them.
     */
    @Volatile var notificationsDecrypted: Int = 0
        private set
    @Volatile var notificationsDisplayed: Int = 0
        private set
    @Volatile var notificationsFailed: Int = 0
        private set
    @Volatile var lastError: String? = null
        private set
    /**
     * True while polling stands in for the stream; updateConnectionState ranks it above every
     * other condition.
     */
    @Volatile var isFallbackActive: Boolean = false
        private set
    /**
     * Counts attempts, including failed ones, because pollFallback increments it before the
     * request.
     */
    @Volatile var fallbackPollCount: Int = 0
        private set

    private var consecutiveFallbackErrors = 0

    /**
     * Computed on each read; below API 33 notification permission counts as granted since no
     * runtime grant exists there, and subscribed only means a token is held in memory.
     */
    val debugInfo: DebugInfo get() {
        val ctx = MarketplaceApp.instance
        val notifPermission = Build.VERSION.SDK_INT < 33 ||
            ContextCompat.checkSelfPermission(ctx, Manifest.permission.POST_NOTIFICATIONS) ==
            PackageManager.PERMISSION_GRANTED
        return DebugInfo(
            subscribed = anonymousToken != null,
            anonymousToken = anonymousToken,
            deviceId = deviceId,
            ntfyState = ntfyClient.state.toString(),
            ntfyUrl = anonymousToken?.let { "https://ntfy.push-relay.example/$it/sse" },
            lastEventTime = ntfyClient.lastEventTime,
            notificationsReceived = notificationsReceived,
            notificationsDecrypted = notificationsDecrypted,
            notificationsDisplayed = notificationsDisplayed,
            notificationsFailed = notificationsFailed,
            lastError = lastError,
            fallbackActive = isFallbackActive,
            fallbackPollCount = fallbackPollCount,
            hasPrivateKey = ctx.e2eKeyManager.getPrivateKey() != null,
            hasNotificationPermission = notifPermission,
        )
    }

    data class DebugInfo(
        val subscribed: Boolean,
        val anonymousToken: String?,
        val deviceId: String?,
        val ntfyState: String,
        val ntfyUrl: String?,
        val lastEventTime: Long,
        val notificationsReceived: Int,
        val notificationsDecrypted: Int,
        val notificationsDisplayed: Int,
        val notificationsFailed: Int,
        val lastError: String?,
        val fallbackActive: Boolean,
        val fallbackPollCount: Int,
        val hasPrivateKey: Boolean,
        val hasNotificationPermission: Boolean,
    )

    /**
     * Reset all state and restart push from scratch.
     * Disconnects the ntfy client and clears all counters before initializing again.
     */
    fun reinitialize() {
        initJob?.cancel()
        ntfyJob?.cancel()
        /**
         * Nulling the handles matters: initialize() below returns early while either job is
         * non-null. The stored token and deviceId survive, so it takes the cached-token path if
         * one was saved.
         */
        ntfyJob = null
        fallbackJob?.cancel()
        fallbackJob = null
        ntfyStateCollectorJob?.cancel()
        ntfyStateCollectorJob = null
        ntfyClient.disconnect()

        anonymousToken = null
        lastError = null
        notificationsReceived = 0
        notificationsDecrypted = 0
        notificationsDisplayed = 0
        notificationsFailed = 0
        fallbackPollCount = 0
        isFallbackActive = false
        consecutiveFallbackErrors = 0
        _connectionState.value = PushConnectionState.Inactive

        initialize()
    }

    /**
     * Initialize push: with a cached token, start ntfy streaming immediately and refresh the
     * subscription later; without one, subscribe first. On failure, fall back to polling.
     */
    fun initialize() {
        // Returns once a stream or fallback job exists; the teardown methods reset both so a later
        // call can proceed.
        if (ntfyJob != null || fallbackJob != null) return
        initJob = scope.launch {
            try {
                val ctx = MarketplaceApp.instance
                // The id is set before any subscribe call, which subscribeAndStart and
                // refreshSubscription depend on through deviceId!!.
                deviceId = getOrCreateDeviceId(ctx)

                val cachedToken = ctx.secureStorage.get(KEY_ANONYMOUS_TOKEN)

                // With a cached token the stream starts before any PushApi round trip; the refresh
                // 30 s later runs inside this same initJob, so cancelling initJob also drops a
                // pending refresh.
                if (cachedToken != null) {
                    // Start ntfy IMMEDIATELY with cached token for resilience
                    anonymousToken = cachedToken
                    Log.d(TAG, "Starting ntfy immediately with cached token")
                    startNtfyClient()
                    startFallbackMonitor()

                    // Re-register later in the background (token refresh is non-critical)
                    delay(30_000)
                    refreshSubscription(ctx, cachedToken)
                } else {
                    // No cached token — must subscribe first (via .onion)
                    Log.d(TAG, "No cached token, subscribing via Tor...")
                    subscribeAndStart(ctx)
                }
            } catch (e: Exception) {
                // Cancellation from stop, suspendForSwitch or reinitialize is rethrown so a
                // torn-down manager does not start fallback work.
                if (e is CancellationException) throw e
                Log.e(TAG, "Push initialization failed: ${e.message}")
                lastError = "Init failed: ${e.message}"
                // With a token, monitor ntfy health; otherwise poll directly
                if (anonymousToken != null) {
                    startFallbackMonitor()
                } else {
                    startFallbackPolling()
                }
            }
        }
    }

    /** Subscribe via .onion and start ntfy streaming. All exceptions propagate to the caller's try/catch. */
    private suspend fun subscribeAndStart(ctx: MarketplaceApp) {
        // On success the token is saved before streaming starts, so a later initialize() finds it
        // cached; on a failed Result polling starts instead of the monitor because there is no
        // token to stream with. Exceptions thrown by subscribe itself reach initialize's catch.
        val result = pushApi.subscribe(deviceId!!)
        if (result.isSuccess) {
            val response = result.getOrThrow()
            anonymousToken = response.anonymousToken
            ctx.secureStorage.put(KEY_ANONYMOUS_TOKEN, response.anonymousToken)
            Log.d(TAG, "Subscribed, starting ntfy")
            lastError = null
            startNtfyClient()
            startFallbackMonitor()
        }
        result.exceptionOrNull()?.let { e ->
            Log.w(TAG, "Subscribe failed: ${e.message}")
            lastError = "Subscribe failed: ${e.message}"
            startFallbackPolling()
        }
    }

    /** Non-blocking subscription refresh via .onion. Only restarts ntfy if the token changed. */
    private suspend fun refreshSubscription(ctx: MarketplaceApp, cachedToken: String) {
        try {
            // Nothing here reaches initialize's catch: a failed Result and thrown exceptions are
            // only logged, and the running stream keeps the old token.
            val result = pushApi.subscribe(deviceId!!)
            if (result.isSuccess) {
                val newToken = result.getOrThrow().anonymousToken
                // Only a different token restarts the stream; startNtfyClient cancels the old
                // ntfyJob before launching one with the new token.
                if (newToken != cachedToken) {
                    anonymousToken = newToken
                    ctx.secureStorage.put(KEY_ANONYMOUS_TOKEN, newToken)
                    Log.d(TAG, "Token updated, restarting ntfy")
                    startNtfyClient()
                } else {
                    Log.d(TAG, "Token unchanged after refresh")
                }
                lastError = null
            }
            result.exceptionOrNull()?.let { e ->
                Log.d(TAG, "Subscribe refresh failed (non-critical): ${e.message}")
            }
        } catch (e: Exception) {
            Log.d(TAG, "Subscribe refresh error (non-critical): ${e.message}")
        }
    }

    /**
     * Ensure ntfy streaming is active, or start it.
     * Does nothing after stop(), which clears the token.
     */
    fun ensureConnected() {
        // If stop() was called, anonymousToken is null — don't resubscribe
        if (anonymousToken == null) return
        // Already running? Don't restart
        if (ntfyClient.state is NtfyClient.State.Connected ||
            ntfyClient.state is NtfyClient.State.Connecting) {
            return
        }
        // Start/resume with existing token — no Tor re-subscription needed
        startNtfyClient()
    }

    /**
     * Full unsubscribe: the server call runs in its own coroutine on scope, separate from the jobs
     * cancelled below, so those cancellations do not stop it. deviceId and the counters are kept.
     */
    fun stop() {
        scope.launch {
            try {
                deviceId?.let { pushApi.unsubscribe(it) }
            } catch (_: Exception) {}
        }
        initJob?.cancel()
        ntfyJob?.cancel()
        ntfyJob = null
        fallbackJob?.cancel()
        fallbackJob = null
        ntfyStateCollectorJob?.cancel()
        ntfyStateCollectorJob = null
        ntfyClient.disconnect()
        anonymousToken = null
        isFallbackActive = false
        _connectionState.value = PushConnectionState.Inactive
        // Removing the stored token makes the next initialize() subscribe again instead of
        // resuming.
        MarketplaceApp.instance.secureStorage.remove(KEY_ANONYMOUS_TOKEN)
    }

    /**
     * Suspend push delivery temporarily (e.g. while switching identity).
     * Disconnects ntfy and clears local token state, but does NOT unsubscribe
     * server-side.  The device remains registered — push will be re-established
     * when initialize() is called again.
     */
    fun suspendForSwitch() {
        initJob?.cancel()
        ntfyJob?.cancel()
        ntfyJob = null
        fallbackJob?.cancel()
        fallbackJob = null
        ntfyStateCollectorJob?.cancel()
        ntfyStateCollectorJob = null
        ntfyClient.disconnect()
        // Only the in-memory token is cleared; the stored copy lets the next initialize() restart
        // the stream at once.
        anonymousToken = null
        isFallbackActive = false
        _connectionState.value = PushConnectionState.Inactive
    }

    /** Derive connection state from ntfy + fallback status */
    private fun updateConnectionState() {
        // Order matters: fallback wins, so fallback active with the stream Connected still yields
        // TorFallback; a token with a Disconnected or Error stream yields Disconnected, and no
        // token yields Inactive.
        val ntfyState = ntfyClient.state
        _connectionState.value = when {
            isFallbackActive -> PushConnectionState.TorFallback
            ntfyState is NtfyClient.State.Connected -> PushConnectionState.Clearnet
            ntfyState is NtfyClient.State.Connecting -> PushConnectionState.Connecting
            anonymousToken != null -> PushConnectionState.Disconnected
            else -> PushConnectionState.Inactive
        }
    }

    /** Subscribe to ntfyClient.stateFlow for real-time connection indicator updates */
    private fun startNtfyStateCollector() {
        // Cancelling the old collector keeps a single collector, so each emission triggers one
        // recompute.
        ntfyStateCollectorJob?.cancel()
        ntfyStateCollectorJob = scope.launch {
            ntfyClient.stateFlow.collect {
                updateConnectionState()
            }
        }
    }

    /**
     * The previous stream job is cancelled first even when no token is held, in which case nothing
     * new starts; the collector is started before the stream so its state changes are published.
     */
    private fun startNtfyClient() {
        ntfyJob?.cancel()
        val token = anonymousToken ?: return
        val networkMonitor = MarketplaceApp.instance.networkMonitor
        startNtfyStateCollector()
        ntfyJob = scope.launch {
            // Streamed events take the same decrypt-and-display path as polled ones.
            ntfyClient.subscribe(token, networkMonitor) { encrypted -> handleEncryptedNotification(encrypted) }
        }
    }

    /**
     * Fallback monitor: watches ntfy health and only starts .onion polling when ntfy is unhealthy.
     * When ntfy recovers, sleeps again. Avoids wasteful .onion polling when clearnet streaming works.
     */
    private fun startFallbackMonitor() {
        // Replaces whatever fallbackJob was running, including a polling loop, and starts with
        // fallback off.
        fallbackJob?.cancel()
        isFallbackActive = false
        updateConnectionState()
        val networkMonitor = MarketplaceApp.instance.networkMonitor
        fallbackJob = scope.launch {
            // The 90 s wait gives a new stream time to connect before health is judged; afterwards
            // checks run about every 60 s plus however long a poll takes.
            delay(90_000)
            while (isActive) {
                // Pause fallback while offline — don't poll .onion without connectivity
                if (!networkMonitor.isOnline.value) {
                    Log.d(TAG, "Fallback monitor: offline, suspending")
                    // Suspends until connectivity returns, then waits 5 s and re-checks from the
                    // top without polling.
                    networkMonitor.onNetworkAvailable.first()
                    Log.d(TAG, "Fallback monitor: network restored, resuming")
                    // Small delay to let ntfy reconnect first
                    delay(5_000)
                    continue
                }

                val state = ntfyClient.state
                val elapsed = System.currentTimeMillis() - ntfyClient.lastEventTime
                // Connected is unhealthy after 300 000 ms without an event: with the last event 6
                // minutes ago, elapsed is 360 000 and polling starts. Connecting counts as
                // healthy.
                val isUnhealthy = when (state) {
                    is NtfyClient.State.Connected -> elapsed > 300_000L
                    is NtfyClient.State.Disconnected, is NtfyClient.State.Error -> true
                    is NtfyClient.State.Connecting -> false
                }

                if (isUnhealthy) {
                    if (!isFallbackActive) {
                        Log.d(TAG, "ntfy unhealthy (state=$state, elapsed=${elapsed}ms), activating fallback")
                        isFallbackActive = true
                        updateConnectionState()
                    }
                    // Polls on every unhealthy tick, not only the first; the flag change only
                    // affects the displayed state.
                    pollFallback()
                } else {
                    // Only a healthy Connected stream turns fallback off, since the healthy branch
                    // also covers Connecting.
                    if (isFallbackActive && state is NtfyClient.State.Connected) {
                        Log.d(TAG, "ntfy recovered, deactivating fallback")
                        isFallbackActive = false
                        updateConnectionState()
                    }
                }

                delay(60_000)
            }
        }
    }

    /**
     * Start polling on the user's configured interval when ntfy is unavailable.
     * Used as initial fallback when no push token exists yet.
     */
    private fun startFallbackPolling() {
        // Replaces any running monitor; this loop never switches back to stream-health checks, so
        // that needs a teardown and a new initialize().
        fallbackJob?.cancel()
        val prefs = NotificationPreferences(MarketplaceApp.instance.secureStorage)
        val intervalMs = prefs.getPollingFrequency().intervalMs
        // An interval of 0 is the manual setting: no loop starts and fallback is reported off.
        if (intervalMs == 0L) {
            Log.d(TAG, "Fallback polling disabled (manual mode)")
            isFallbackActive = false
            updateConnectionState()
            return
        }
        isFallbackActive = true
        updateConnectionState()
        val networkMonitor = MarketplaceApp.instance.networkMonitor
        fallbackJob = scope.launch {
            while (isActive) {
                // Unlike the monitor, polling resumes right after connectivity returns, then
                // sleeps the configured interval.
                if (!networkMonitor.isOnline.value) {
                    Log.d(TAG, "Fallback polling: offline, suspending")
                    networkMonitor.onNetworkAvailable.first()
                    Log.d(TAG, "Fallback polling: network restored, resuming")
                }
                pollFallback()
                delay(intervalMs)
            }
        }
    }

    /** Update fallback polling to use the preference-configured interval. Call after user changes preference. */
    fun applyPollingFrequency() {
        // Restarts only when no stream was ever started and either polling is active or a token
        // exists.
        if (ntfyJob == null && (isFallbackActive || anonymousToken != null)) {
            // Restart fallback with new interval
            startFallbackPolling()
        }
    }

    private suspend fun pollFallback() {
        try {
            // Counted before the request, so failed polls count too.
            fallbackPollCount++
            val result = pushApi.fetchMyPending()
            if (result.isSuccess) {
                val pending = result.getOrThrow()
                consecutiveFallbackErrors = 0
                for (notification in pending.notifications) {
                    handleEncryptedNotification(notification)
                }
            }
            result.exceptionOrNull()?.let { e ->
                consecutiveFallbackErrors++
                lastError = "Fallback poll: ${e.message}"
                // Backoff on rate limiting
                if (e is ApiException && e.code == 429) {
                    // A 429 adds a 120 s pause inside this call on top of the caller's delay; in
                    // the monitor that makes about 180 s between polls.
                    Log.w(TAG, "Rate limited on fallback, backing off 120s")
                    delay(120_000)
                }
            }
        } catch (e: Exception) {
            consecutiveFallbackErrors++
            Log.w(TAG, "Fallback poll failed: ${e.message}")
            lastError = "Fallback poll: ${e.message}"
        }
    }

    /**
     * Shared by the stream callback and pollFallback; every notification in a poll result passes
     * through here one at a time.
     */
    private fun handleEncryptedNotification(encrypted: EncryptedNotification) {
        notificationsReceived++
        try {
            val privateKey = MarketplaceApp.instance.e2eKeyManager.getPrivateKey()
            if (privateKey == null) {
                Log.w(TAG, "Cannot decrypt notification: no private key")
                lastError = "No private key for decryption"
                notificationsFailed++
                return
            }

            // Payload is sealed with the sender's ephemeral public key
            val ciphertext = NaClCrypto.fromBase64(encrypted.encryptedPayload)
            // All three fields are base64; the ephemeral public key and the local private key are
            // passed to decryptMessageEphemeral, and a null result is counted as a failure rather
            // than thrown.
            val nonce = NaClCrypto.fromBase64(encrypted.nonce)
            val serverPubKey = NaClCrypto.fromBase64(encrypted.ephemeralPublicKey)
            val plaintext = NaClCrypto.decryptMessageEphemeral(ciphertext, nonce, serverPubKey, privateKey)
            if (plaintext == null) {
                Log.w(TAG, "Decryption failed for notification type=${encrypted.type}")
                lastError = "Decryption returned null (type=${encrypted.type})"
                notificationsFailed++
                return
            }

            // Parse errors land in the catch below and count as failures.
            val notification = json.decodeFromString<DecryptedNotification>(plaintext)
            notificationsDecrypted++
            lastError = null
            showNotification(notification)
        } catch (e: Exception) {
            Log.e(TAG, "Failed to process notification: ${e.message}")
            lastError = "Process failed: ${e.message}"
            notificationsFailed++
        }
    }

    private fun showNotification(notification: DecryptedNotification) {
        // Each type maps to one channel: messages, the order-related types, escrow, or the
        // default. The when has no else branch, so any new NotificationType subtype must be added
        // here.
        val type = NotificationType.fromString(notification.type)
        val channelId = when (type) {
            is NotificationType.NewMessage -> "marketplace_messages"
            is NotificationType.OrderStatus,
            is NotificationType.DisputeUpdate,
            is NotificationType.OrderAnomaly,
            is NotificationType.DigitalDeliveryBounced,
            is NotificationType.DigitalDeliveryFailed -> "marketplace_orders"
            is NotificationType.EscrowReleased -> "marketplace_escrow"
            is NotificationType.System -> "marketplace_default"
        }

        val ctx = MarketplaceApp.instance

        // Check POST_NOTIFICATIONS permission on Android 13+
        if (Build.VERSION.SDK_INT >= 33) {
            // Without the runtime grant on API 33 and up the notification is dropped without
            // counting a failure; only lastError records it.
            val granted = ContextCompat.checkSelfPermission(
                ctx, Manifest.permission.POST_NOTIFICATIONS
            ) == PackageManager.PERMISSION_GRANTED
            if (!granted) {
                Log.w(TAG, "POST_NOTIFICATIONS permission not granted, cannot display notification")
                lastError = ctx.getString(R.string.push_permission_missing)
                return
            }
        }

        try {
            // notificationsDisplayed rises only when this call returns without throwing.
            ctx.notificationBridge.showNotification(
                notification.title,
                notification.body,
                channelId,
            )
            notificationsDisplayed++
            Log.d(TAG, "Notification displayed: ${notification.title} (channel=$channelId)")
        } catch (e: Exception) {
            Log.e(TAG, "Failed to display notification: ${e.message}")
            lastError = "Display failed: ${e.message}"
        }
    }

    /**
     * Created once and cached in secureStorage: 32 random bytes hashed with SHA-256 and
     * hex-encoded as two digits per byte, giving 64 characters.
     */
    private fun getOrCreateDeviceId(ctx: MarketplaceApp): String {
        ctx.secureStorage.get(KEY_DEVICE_ID)?.let { return it }
        val bytes = ByteArray(32)
        SecureRandom().nextBytes(bytes)
        val id = MessageDigest.getInstance("SHA-256")
            .digest(bytes)
            .joinToString("") { "%02x".format(it) }
        ctx.secureStorage.put(KEY_DEVICE_ID, id)
        return id
    }
}
