package com.m404.app

import android.content.Intent
import android.os.Bundle
import android.webkit.CookieManager
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.navigation.NavHostController
import com.m404.app.qr.QRScannerActivity
import com.m404.app.security.PinManager
import com.m404.app.security.UpdateManager
import com.m404.app.ui.theme.MarketplaceTheme
import com.m404.app.util.PermissionHelper

class MainActivity : AppCompatActivity() {

    private lateinit var torManager: TorManager
    private lateinit var permissionHelper: PermissionHelper
    lateinit var updateManager: UpdateManager
        private set

    private lateinit var navController: NavHostController
    var shareToChatRequest = mutableStateOf<ShareToChatRequest?>(null)
    var pageLoaded = mutableStateOf(false)
    private var isPinVerified = mutableStateOf(false)
    private var pendingDuressCredentials = mutableStateOf<PinManager.AutoLoginCredentials?>(null)
    private var duress2faActive = mutableStateOf(false)
    private var nativeQrCallback: ((String?) -> Unit)? = null

    /**
     * Registered at construction because activity result launchers must be registered before the
     * activity reaches STARTED.
     */
    private val nativeQrLauncher = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { result ->
        val value = result.data?.getStringExtra("qr_result")
        nativeQrCallback?.invoke(value)
        // Cleared so a later result cannot reach a callback that was already answered.
        nativeQrCallback = null
    }

    fun showShareToChatPicker(type: String, slug: String = "", id: String? = null) {
        shareToChatRequest.value = ShareToChatRequest(type, slug, id)
    }

    fun launchQrScanner(onResult: (String?) -> Unit) {
        // Only one scan is tracked. A second call replaces the earlier callback, which then never
        // fires.
        nativeQrCallback = onResult
        if (!permissionHelper.hasCameraPermission()) {
            permissionHelper.requestCamera { granted ->
                if (granted) {
                    nativeQrLauncher.launch(Intent(this, QRScannerActivity::class.java))
                } else {
                    // A denied camera permission is reported as null, the same as a cancelled
                    // scan.
                    nativeQrCallback?.invoke(null)
                    nativeQrCallback = null
                }
            }
        } else {
            nativeQrLauncher.launch(Intent(this, QRScannerActivity::class.java))
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Enable cookies
        CookieManager.getInstance().setAcceptCookie(true)

        // Initialize managers
        torManager = TorManager.getInstance(this)
        permissionHelper = PermissionHelper(this)
        // Reading updateManager before this assignment throws
        // UninitializedPropertyAccessException.
        updateManager = UpdateManager(this)

        // Load cached UI config
        MarketplaceApp.getInstance().uiConfigManager.loadCachedConfig()

        // Request notification permission
        if (!permissionHelper.hasNotificationPermission()) {
            // The grant result is ignored, and startup continues either way.
            permissionHelper.requestNotifications { }
        }

        setContent {
            val uiConfig by MarketplaceApp.getInstance().uiConfigManager.config.collectAsState()
            val isAuthenticatedServer by MarketplaceApp.getInstance().uiConfigManager.isAuthenticated().collectAsState()

            MarketplaceTheme(colors = uiConfig?.theme?.colors) {
                onCreateContent(
                    activity = this@MainActivity,
                    uiConfig = uiConfig,
                    isAuthenticatedServer = isAuthenticatedServer
                )
            }
        }

        // Start Tor foreground service
        TorForegroundService.start(this)
    }

}
