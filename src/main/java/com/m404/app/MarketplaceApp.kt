package com.m404.app

import android.app.Application
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.util.Log
import androidx.lifecycle.ProcessLifecycleOwner
import coil.Coil
import coil.ImageLoader
import coil.disk.DiskCache
import coil.memory.MemoryCache
import com.m404.app.cache.ApiCacheManager
import com.m404.app.config.UIConfigManager
import com.m404.app.crypto.E2EKeyManager
import com.m404.app.crypto.GroupKeyManager
import com.m404.app.data.local.ConversationPreferences
import com.m404.app.locale.LocaleManager
import com.m404.app.location.GeoManager
import com.m404.app.media.MediaCacheManager
import com.m404.app.network.NetworkMonitor
import com.m404.app.network.TorAwareHttpClient
import com.m404.app.notification.NotificationBridge
import com.m404.app.notification.PushNotificationManager
import com.m404.app.security.AccountManager
import com.m404.app.security.PinManager
import com.m404.app.security.SecureStorage
import com.m404.app.security.SessionRecoveryManager
import com.m404.app.ui.map.OsmdroidConfig
import com.m404.app.ui.onboarding.OnboardingManager
import com.m404.app.util.Constants
import com.m404.shared.api.HelpManager
import com.m404.shared.api.PushApi
import java.net.InetSocketAddress
import java.net.Proxy
import java.util.concurrent.TimeUnit
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import okhttp3.OkHttpClient

class MarketplaceApp : Application() {

    /**
     * SupervisorJob keeps one failed child from cancelling the scope. Work defaults to Main unless
     * a launch names another dispatcher.
     */
    private val appScope = CoroutineScope(SupervisorJob() + Dispatchers.Main)

    lateinit var secureStorage: SecureStorage
        private set

    lateinit var httpClient: TorAwareHttpClient
        private set

    lateinit var uiConfigManager: UIConfigManager
        private set

    lateinit var e2eKeyManager: E2EKeyManager
        private set

    lateinit var mediaCacheManager: MediaCacheManager
        private set

    lateinit var pinManager: PinManager
        private set

    lateinit var sessionRecoveryManager: SessionRecoveryManager
        private set

    lateinit var notificationBridge: NotificationBridge
        private set

    lateinit var pushNotificationManager: PushNotificationManager
        private set

    lateinit var helpManager: HelpManager
        private set

    lateinit var networkMonitor: NetworkMonitor
        private set

    lateinit var apiCacheManager: ApiCacheManager
        private set

    lateinit var onboardingManager: OnboardingManager
        private set

    lateinit var localeManager: LocaleManager
        private set

    val geoManager by lazy { GeoManager(this) }

    /** Set by the app lifecycle observer — UI can track this to trigger re-lock */
    private val _shouldRelock = MutableStateFlow(false)
    val shouldRelock: StateFlow<Boolean> = _shouldRelock

    /**
     * The UI calls this after handling a re-lock, so the next request can raise the flag again.
     */
    fun consumeRelock() { _shouldRelock.value = false }

    override fun onCreate() {
        super.onCreate()
        // This is assigned first so anything reading MarketplaceApp.instance during the setup
        // below finds it set.
        instance = this

        // Initialize locale management
        localeManager = LocaleManager.getInstance(this)
        localeManager.applyLocale()

        // Initialize network monitor
        networkMonitor = NetworkMonitor.getInstance(this)

        // Initialize managers
        secureStorage = SecureStorage(this)
        // secureStorage and httpClient must be assigned before the managers below, which take them
        // as constructor arguments.
        onboardingManager = OnboardingManager(secureStorage)
        httpClient = TorAwareHttpClient()
        apiCacheManager = ApiCacheManager(httpClient)
        uiConfigManager = UIConfigManager(httpClient, secureStorage)
        e2eKeyManager = E2EKeyManager(secureStorage)

        // Initialize GroupKeyManager
        GroupKeyManager.init(this)

        // Initialize encrypted multi-account storage
        AccountManager.init(secureStorage)

        // Initialize media cache
        mediaCacheManager = MediaCacheManager.getInstance(this)

        // Initialize PIN manager
        pinManager = PinManager(secureStorage)

        // Initialize session recovery
        sessionRecoveryManager = SessionRecoveryManager(httpClient, secureStorage)

        // Initialize notification infrastructure
        notificationBridge = NotificationBridge(this)
        pushNotificationManager = PushNotificationManager(PushApi(httpClient))

        // Initialize help system
        helpManager = HelpManager(httpClient)

        // Initialize osmdroid for offline map tiles
        OsmdroidConfig.initialize(this)

        // Create notification channel
        createNotificationChannel()
        // Create push notification channels for order/message/escrow updates
        createPushNotificationChannels()

        // Setup Coil ImageLoader with Tor proxy
        setupCoilWithTorProxy()

        // Observe the app process lifecycle; the observer requests a re-lock when needed
        val torManager = TorManager.getInstance(this)
        val observer = AppLifecycleObserver(torManager) {
            // The flag stays true until the UI calls consumeRelock, so a re-lock request is not
            // lost if nobody is collecting at that moment.
            _shouldRelock.value = true
        }
        ProcessLifecycleOwner.get().lifecycle.addObserver(observer)

        // Evict media cache entries older than 7 days
        appScope.launch(Dispatchers.IO) {
            // 7 × 24 × 60 × 60 × 1000 = 604,800,000 ms.
            mediaCacheManager.evictOlderThan(
                7 * 24 * 60 * 60 * 1000L // 7 days
            )
        }
    }

    /**
     * Coil's shared loader is replaced here, so every image load goes through the local SOCKS
     * proxy with the headers below.
     */
    private fun setupCoilWithTorProxy() {
        Log.d("MarketplaceApp", "Setting up Coil with Tor proxy 127.0.0.1:9050")

        val torProxy = Proxy(
            Proxy.Type.SOCKS,
            InetSocketAddress("127.0.0.1", 9050)
        )

        val okHttpClient = OkHttpClient.Builder()
            .proxy(torProxy)
            // Add cookies and Accept-Language header so images/icons can authenticate.
            // Read live on each request to reflect account switches and duress mode.
            .addInterceptor { chain ->
                val request = chain.request()
                // Cookies are read on every request rather than once, so account switches take
                // effect at once. When getCookie returns null, no Cookie header is sent.
                // Cookies are only attached to requests for the main site's host.
                val sameHost = request.url.host.equals(java.net.URI(Constants.BASE_URL).host, ignoreCase = true)
                val cookies = if (!sameHost) null else android.webkit.CookieManager.getInstance()
                    .getCookie(Constants.BASE_URL)
                val langHeader = try {
                    // If the duress check throws, the plain Accept-Language header is used so that
                    // image requests still go out. This runs per request, after onCreate has
                    // assigned pinManager.
                    val duress = pinManager.isDuressModeActive()
                    localeManager.getAcceptLanguageHeader(duress)
                } catch (_: Exception) {
                    localeManager.getAcceptLanguageHeader()
                }
                // header() replaces any existing value of the same name rather than adding a
                // second one.
                val newRequest = request.newBuilder()
                    .header("Accept-Language", langHeader)
                    .also { b -> if (cookies != null) b.header("Cookie", cookies) }
                    .build()
                chain.proceed(newRequest)
            }
            .connectTimeout(30L, TimeUnit.SECONDS)
            .readTimeout(30L, TimeUnit.SECONDS)
            .build()

        // Configure Coil ImageLoader with custom OkHttp client (Tor proxy + fresh cookies)
        val imageLoader = ImageLoader.Builder(this)
            .okHttpClient(okHttpClient)
            .memoryCache {
                // This caps the memory cache at a quarter of the memory Coil considers available
                // to the app.
                MemoryCache.Builder(this)
                    .maxSizePercent(0.25) // 25% of available memory
                    .build()
            }
            .diskCache {
                DiskCache.Builder()
                    .directory(cacheDir.resolve("coil_cache"))
                    .maxSizeBytes(100L * 1024 * 1024) // 100MB disk cache
                    .build()
            }
            .crossfade(true)
            .build()

        // Set the singleton ImageLoader
        Coil.setImageLoader(imageLoader)

        Log.d("MarketplaceApp", "Coil ImageLoader configured with Tor proxy")
    }

    private fun createNotificationChannel() {
        val channel = NotificationChannel(
            "marketplace_default",
            getString(R.string.notification_channel_name),
            NotificationManager.IMPORTANCE_DEFAULT
        ).apply {
            description = getString(R.string.notification_channel_description)
        }

        val notificationManager = getSystemService(NotificationManager::class.java)!!
        // Creating a channel whose id already exists does not create a duplicate, so calling this
        // on every start is harmless.
        notificationManager.createNotificationChannel(channel)
    }

    private fun createPushNotificationChannels() {
        val notificationManager = getSystemService(NotificationManager::class.java)!!

        // Notifications must be posted with these exact ids to land in these channels.
        val messageChannel = NotificationChannel(
            "marketplace_messages",
            "Messages",
            NotificationManager.IMPORTANCE_HIGH
        ).apply {
            description = "Notifications de nouveaux messages"
        }
        notificationManager.createNotificationChannel(messageChannel)

        val orderChannel = NotificationChannel(
            "marketplace_orders",
            "Commandes",
            NotificationManager.IMPORTANCE_DEFAULT
        ).apply {
            description = "Mises a jour des commandes et litiges"
        }
        notificationManager.createNotificationChannel(orderChannel)

        val escrowChannel = NotificationChannel(
            "marketplace_escrow",
            "Escrow",
            NotificationManager.IMPORTANCE_DEFAULT
        ).apply {
            description = "Notifications de liberation d'escrow"
        }
        notificationManager.createNotificationChannel(escrowChannel)
    }

    /**
     * Déconnexion complète : efface cookies, clés E2E, caches et fichiers temporaires.
     */
    suspend fun performFullLogout(context: Context) {
        // 1. Notify server (best-effort)
        try {
            // This is sent before any local state is cleared. Failures are swallowed so the local
            // wipe always runs, even offline.
            httpClient.post(Constants.LOGOUT_URL, "")
        } catch (_: Exception) {}

        // 2. Stop push notifications + wipe keys
        pushNotificationManager.stop()
        com.m404.app.crypto.AdminSupportKeyManager.lock()
        e2eKeyManager.clearKeys()
        GroupKeyManager.clearAll()

        // 3. Forget cached vendor order password
        com.m404.app.ui.vendor.VendorOrderDetailViewModel.cachedPassword = null

        // 4. Clear all managers
        uiConfigManager.logout()
        helpManager.clear()
        apiCacheManager.clear()

        // 5. Wipe osmdroid map cache
        OsmdroidConfig.clearCache(this)

        // 6. Wipe all stored accounts
        AccountManager.wipeAllAccounts()

        // 7. Wipe all secure data
        secureStorage.clear()

        // 7b. Wipe livreur preferences
        getSharedPreferences("livreur", Context.MODE_PRIVATE).edit().clear().apply()

        // 8. Clear all local conversation data
        ConversationPreferences(context).clearAllConversations()

        // 9. Clear media cache
        mediaCacheManager.clear()

        // 10. Clear Coil caches (memory + disk)
        try {
            // Both caches are nullable and any exception is ignored, so the remaining wipe steps
            // still run.
            Coil.imageLoader(context).memoryCache?.clear()
            Coil.imageLoader(context).diskCache?.clear()
        } catch (_: Exception) {}

        // 11. Remove all WebView cookies
        withContext(Dispatchers.Main) {
            // This suspends until removeAllCookies reports completion through its callback.
            // Otherwise flush could run while removal is still in progress.
            suspendCoroutine { cont ->
                android.webkit.CookieManager.getInstance().removeAllCookies {
                    cont.resume(Unit)
                }
            }
            // flush writes the now-empty cookie store to disk, so cookies do not come back on the
            // next start.
            android.webkit.CookieManager.getInstance().flush()
        }

        // 12. Clean temp files (camera captures, cropped images, audio recordings, updates)
        withContext(Dispatchers.IO) {
            // Camera captures
            val captureDir = java.io.File(context.cacheDir, "media_capture")
            // Only direct children are deleted. A non-empty subdirectory survives because
            // File.delete fails on it, and listFiles returning null skips the step.
            captureDir.takeIf { it.exists() }?.listFiles()?.forEach { it.delete() }
            // Cropped images
            context.cacheDir.listFiles()?.filter { it.name.startsWith("cropped_") && it.name.endsWith(".jpg") }?.forEach { it.delete() }
            // Temp audio recordings
            context.cacheDir.listFiles()?.filter { it.name.startsWith("audio_") && it.name.endsWith(".tmp") }?.forEach { it.delete() }
            // Update downloads
            java.io.File(context.cacheDir, "updates").takeIf { it.exists() }?.listFiles()?.forEach { it.delete() }
        }
    }

    companion object {
        lateinit var instance: MarketplaceApp
            private set

        @JvmName("obtainInstance")
        fun getInstance(): MarketplaceApp = instance
    }
}
