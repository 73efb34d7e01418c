/*
 * Runs the app's single activity. It enables cookies, creates the Tor, permission and update
 * managers, loads the cached UI config, starts the Tor foreground service, and hands themed
 * content to onCreateContent. An update check waits for Tor's first connection. MainScreen picks
 * its content from the Tor state: a splash or error screen before connecting, then a PIN gate,
 * then a drawer around a NavHost of native routes and a bottom bar. LaunchedEffects keyed on Tor
 * state, sign-in, account switching and nav-graph readiness perform the redirects. Activity fields
 * held as Compose state link callbacks to the composition.
 */
package com.m404.app

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.webkit.CookieManager
import android.widget.Toast
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.compose.setContent
import androidx.activity.result.ActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInHorizontally
import androidx.compose.animation.slideOutHorizontally
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DrawerState
import androidx.compose.material3.DrawerValue
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalNavigationDrawer
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.navigation.NavHostController
import androidx.navigation.NavType
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.currentBackStackEntryAsState
import androidx.navigation.compose.rememberNavController
import androidx.navigation.navArgument
import com.m404.app.config.UIConfig
import com.m404.app.crop.CropActivity
import com.m404.app.crop.CropConfig
import com.m404.app.data.api.ThreadApi
import com.m404.app.qr.QRScannerActivity
import com.m404.app.security.AccountManager
import com.m404.app.security.PinManager
import com.m404.app.security.UpdateManager
import com.m404.app.ui.bottomnav.BottomNavBar
import com.m404.app.ui.error.ConnectionErrorScreen
import com.m404.app.ui.messaging.components.ConversationPickerSheet
import com.m404.app.ui.pin.PinScreen
import com.m404.app.ui.sidebar.AccountSwitcherSheet
import com.m404.app.ui.sidebar.TwoFaState
import com.m404.app.ui.theme.MarketplaceTheme
import com.m404.app.ui.vendor.VendorShopFormScreen
import com.m404.app.util.Constants
import com.m404.app.util.PermissionHelper
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

/**
 * Holds Compose state as plain fields (share request, PIN and duress state, courier start) so that
 * screens given this activity and the callbacks here can read and write them. They live as long as
 * this activity instance, and none of them is written to savedInstanceState here.
 */
class MainActivity : AppCompatActivity() {

    /**
     * Assigned in onCreate before setContent. MainScreen collects its state flow, and reading a
     * lateinit property before assignment throws UninitializedPropertyAccessException.
     */
    private lateinit var torManager: TorManager
    private lateinit var permissionHelper: PermissionHelper
    /**
     * Readable from outside and assigned in onCreate. The same instance is handed to PinScreen.
     */
    lateinit var updateManager: UpdateManager
        private set

    /**
     * A non-null value opens ConversationPickerSheet past the PIN gate, and both of the sheet's
     * callbacks set it back to null. Because the default state policy compares structurally,
     * posting a value equal to the current one is not a change and does not recompose.
     */
    var shareToChatRequest = mutableStateOf<ShareToChatRequest?>(null)
    var pageLoaded = mutableStateOf(false)
    /**
     * Holds the single pending QR caller, and each launchQrScanner replaces it. The launcher
     * result and the permission denial both invoke it and then clear it, so a stored callback runs
     * at most once.
     */
    private var nativeQrCallback: ((String?) -> Unit)? = null

    /**
     * Registered as a field initializer because the Activity Result API requires registration
     * before the activity reaches STARTED. The scanner's answer is read from the "qr_result"
     * extra. A cancelled scan, or a result with no data, gives null, and that null still reaches
     * the callback.
     */
    private val nativeQrLauncher = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { result ->
        val value = result.data?.getStringExtra("qr_result")
        nativeQrCallback?.invoke(value)
        nativeQrCallback = null
    }

    /**
     * Only records the request; the picker appears from MainScreen's composition. The defaults are
     * an empty slug and a null id, so showShareToChatPicker("x", "s") gives
     * ShareToChatRequest("x", "s", null).
     */
    fun showShareToChatPicker(type: String, slug: String = "", id: String? = null) {
        shareToChatRequest.value = ShareToChatRequest(type, slug, id)
    }

    /**
     * The callback is stored before anything else so that both the launcher result and the denial
     * branch find it. Without camera permission it first asks through PermissionHelper: a grant
     * launches QRScannerActivity, and a refusal answers null at once. With permission already
     * held, the scanner starts directly.
     */
    fun launchQrScanner(onResult: (String?) -> Unit) {
        nativeQrCallback = onResult
        if (!permissionHelper.hasCameraPermission()) {
            permissionHelper.requestCamera { granted ->
                if (granted) {
                    nativeQrLauncher.launch(Intent(this, QRScannerActivity::class.java))
                } else {
                    nativeQrCallback?.invoke(null)
                    nativeQrCallback = null
                }
            }
        } else {
            nativeQrLauncher.launch(Intent(this, QRScannerActivity::class.java))
        }
    }

    /**
     * The order matters. Cookies and managers are ready before setContent, so the first
     * composition can read torManager and updateManager. The foreground service starts after the
     * content is set, and the update check is deferred until Tor connects.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Enable cookies
        CookieManager.getInstance().setAcceptCookie(true)

        // Initialize managers
        torManager = TorManager.getInstance(this)
        permissionHelper = PermissionHelper(this)
        updateManager = UpdateManager(this)

        // Load cached UI config
        MarketplaceApp.getInstance().uiConfigManager.loadCachedConfig()

        // Request notification permission
        if (!permissionHelper.hasNotificationPermission()) {
            // The empty callback means nothing here depends on the answer. The request is made
            // only while the permission is missing.
            permissionHelper.requestNotifications { }
        }

        setContent {
            // Both flows are collected at the root, so a config or sign-in change recomposes the
            // theme and everything under it.
            val uiConfig by MarketplaceApp.getInstance().uiConfigManager.config.collectAsState()
            val isAuthenticatedServer by MarketplaceApp.getInstance().uiConfigManager.isAuthenticated.collectAsState()

            // Colors are null when there is no config or it has no theme, and MarketplaceTheme
            // receives that null as it is.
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
        // The update check goes through Tor, so it waits for the first connection.
        lifecycleScope.launch {
            // first suspends until a Connected state is emitted and then returns. checkForUpdates
            // therefore runs once per onCreate, even if Tor later drops and reconnects.
            // lifecycleScope cancels the wait if the activity is destroyed first.
            torManager.state.first { it is TorManager.TorState.Connected }
            checkForUpdates()
        }
    }


    /**
     * type is required. slug defaults to "" and id to null, the same defaults as
     * showShareToChatPicker. All three go positionally to ConversationPickerSheet.
     */
    data class ShareToChatRequest(
        val type:  String,
        val slug:  String = "",
        val id:    String? = null,
    )

    /** Navigue vers une route native à partir d'un chemin ; repli sur l'accueil si la route est inconnue */
    fun navigateNative(path: String, navCtrl: NavHostController) {
        /**
         * Strips one leading slash only: "/wallet" becomes "wallet", "wallet" stays as it is, and
         * "//x" becomes "/x".
         */
        val route = path.removePrefix("/")
        /**
         * navigate(String) throws IllegalArgumentException when no destination matches, for
         * example "/unknown", and that case lands on "home" with the same options. launchSingleTop
         * keeps a second tap on the current tab from stacking a copy of the screen.
         */
        try { navCtrl.navigate(route) { popUpTo(0) { inclusive = false }; launchSingleTop = true } }
        catch (_: IllegalArgumentException) { navCtrl.navigate("home") { popUpTo(0) { inclusive = false }; launchSingleTop = true } }
    }

    /**
     * L'URL effective correspondant à la route courante de l'app native
     * composée. Chaque surface native est mappée vers son écran web, à partir
     * de BASE_URL.
     */
    @Composable
    fun effectiveUrl(controller: NavHostController): String {
        // Collecting the back stack entry as state makes callers recompose on every navigation.
        // The route read here is the registered pattern with its placeholders, such as
        // "thread/{id}", not the filled-in path. That is why the tests below compare against
        // patterns like "messages/{id}".
        val e by controller.currentBackStackEntryAsState()
        // With no entry yet, the route is "", which falls to the last branch and yields BASE_URL
        // plus "/".
        val route = e?.destination?.route ?: ""
        val base = Constants.BASE_URL
        // Branches are tried top to bottom, and the first match wins. "vendor/catalog/cart" fails
        // every earlier test, because cart is matched exactly, and gives "$base/vendor".
        // "admin/orders" does not start with "orders" and gives "$base/admin". "shops/{slug}" is
        // not exactly "shops" and falls to "$base/". "groups/create" gives "$base/messages".
        return when {
            // Messagerie, contacts, carnet d'adresses et groupes → /messages
            route == "messages" || route == "messages/{id}" || route == "messages/new?userId={userId}" || route.startsWith("thread/")
                || route == "contacts" || route == "address-book" || route.startsWith("groups") -> "$base/messages"
            // Portefeuille → /wallet
            route.startsWith("wallet") -> "$base/wallet"
            // Catalogue produits & recherche → /products
            route.startsWith("products") || route == "search" -> "$base/products"
            // Liste des boutiques → /shops
            route == "shops" -> "$base/shops"
            // Panier / checkout / paiement → /cart
            route == "cart" || route == "checkout" || route.startsWith("payment") -> "$base/cart"
            // Express → /products
            route.startsWith("express") -> "$base/products"
            // Livraison → accueil
            route.startsWith("livreur") -> "$base/"
            // Mes commandes → /orders
            route.startsWith("orders") -> "$base/orders"
            // Accueil → /
            route == "home" -> "$base/"
            // Espace vendeur → /vendor
            route == "vendor" || route.startsWith("vendor/") -> "$base/vendor"
            // Espace grossiste → /grossiste
            route == "grossiste" || route.startsWith("grossiste/") -> "$base/grossiste"
            // Administration → /admin
            route.startsWith("admin") -> "$base/admin"
            // Tout autre écran natif → accueil
            else -> "$base/"
        }
    }

    /**
     * Stops the Tor service before finishing, so the service does not outlive the task.
     * finishAndRemoveTask also drops the task from recents, unlike the plain finish() used by the
     * root back handler in MainScreen.
     */
    fun exitApp() {
        TorForegroundService.stop(this)
        finishAndRemoveTask()
    }

    override fun onDestroy() {
        // Arrête le rafraîchissement périodique de la config UI.
        MarketplaceApp.instance.uiConfigManager.stopPeriodicRefresh()
        super.onDestroy()
    }

    /**
     * Writing a MutableState value recomposes every composable that reads it. Here it drives the
     * avatar upload flag, which the drawer receives as isUploadingAvatar.
     */
    private fun setUploadingProfileImage(state: MutableState<Boolean>, value: Boolean) {
        state.value = value
    }

    // ─── Profile photo crop result ────────────────────────────
    private fun onProfileCropResult(
        activity: MainActivity,
        scope: CoroutineScope,
        isCropping: MutableState<Boolean>,
        result: ActivityResult
    ) {
        // Only RESULT_OK goes on to read the image. RESULT_CANCELED is silent, and any other code
        // is shown in a toast, for example "Crop échoué: 2".
        if (result.resultCode == Activity.RESULT_OK) {
            // API 33 added the typed getParcelableExtra, and older releases need the deprecated
            // untyped form. Both read "result_uri" and give null when the intent or the extra is
            // missing.
            val uri = if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU) {
                result.data?.getParcelableExtra("result_uri", Uri::class.java)
            } else {
                @Suppress("DEPRECATION")
                result.data?.getParcelableExtra<Uri>("result_uri")
            }
            if (uri != null) {
                try {
                    // openInputStream may return null or throw, for example FileNotFoundException.
                    // A null stream leaves bytes null and ends in the "cannot read" toast, and a
                    // throw ends in the catch below.
                    val inputStream = activity.contentResolver.openInputStream(uri)
                    // use closes the stream after readBytes, which loads the whole cropped file
                    // into memory before the upload starts.
                    val bytes = inputStream?.use { it.readBytes() }
                    // An empty file is treated as unreadable, the same as a null stream.
                    if (bytes != null && bytes.isNotEmpty()) {
                        // The name embeds the current epoch milliseconds, giving
                        // profile_<millis>.jpeg, so successive uploads get different names.
                        val fileName = "profile_${System.currentTimeMillis()}.jpeg"
                        // Set before launching, so the upload flag is true for the whole suspended
                        // upload. profileCropUpload receives the same state object.
                        setUploadingProfileImage(isCropping, true)
                        // scope is MainScreen's remembered scope, so the upload is cancelled if
                        // MainScreen leaves composition.
                        scope.launch {
                            profileCropUpload(bytes, fileName, isCropping, activity)
                        }
                    } else {
                        Toast.makeText(activity, "Impossible de lire l'image", Toast.LENGTH_SHORT).show()
                    }
                } catch (e: Exception) {
                    Toast.makeText(activity, "Erreur: ${e.message}", Toast.LENGTH_SHORT).show()

                }
            } else {
                Toast.makeText(activity, "URI invalide", Toast.LENGTH_SHORT).show()

            }
        } else if (result.resultCode != Activity.RESULT_CANCELED) {
            Toast.makeText(activity, "Crop échoué: ${result.resultCode}", Toast.LENGTH_SHORT).show()

        }
    }

    // ─── Splash shown while Tor is connecting ─────────────────
    @Composable
    private fun SplashScreen(torState: TorManager.TorState) {
        // Shown for Idle, Bootstrapping and Connecting while the device is online. Only
        // Bootstrapping carries a progress value, which fills the tor_bootstrapping format string;
        // every other state shows tor_connecting.
        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(MaterialTheme.colorScheme.background),
            contentAlignment = Alignment.Center
        ) {
            Column(horizontalAlignment = Alignment.CenterHorizontally) {
                CircularProgressIndicator(
                    modifier = Modifier.size(48.dp),
                    color = MaterialTheme.colorScheme.primary
                )
                Spacer(modifier = Modifier.height(16.dp))
                Text(
                    text = when (torState) {
                        is TorManager.TorState.Bootstrapping ->
                            getString(R.string.tor_bootstrapping, torState.progress)
                        else -> getString(R.string.tor_connecting)
                    },
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    fontSize = 14.sp
                )
            }
        }
    }



    /**
     * These accessors only read or write .value. Inside composition, a read subscribes the caller
     * to later changes; in the click and result callbacks that call them, it just returns the
     * current value.
     */
    private fun isMainScreenReady(state: MutableState<Boolean>): Boolean {
        return state.value
    }

    private fun isUploadingProfileImage(state: MutableState<Boolean>): Boolean {
        return state.value
    }

    private fun isAutoLoginVisible(state: MutableState<Boolean>): Boolean {
        return state.value
    }

    private fun setAutoLoginVisible(state: MutableState<Boolean>, value: Boolean) {
        state.value = value
    }

    private fun autoLoginCredentials(
        state: MutableState<PinManager.AutoLoginCredentials>
    ): PinManager.AutoLoginCredentials {
        return state.value
    }

    private fun isAutoLoginPending(state: MutableState<Boolean>): Boolean {
        return state.value
    }

    private fun isSettingsOpen(state: MutableState<Boolean>): Boolean {
        return state.value
    }

    private fun setSettingsOpen(state: MutableState<Boolean>, value: Boolean) {
        state.value = value
    }

    /**
     * The package-qualified name calls the top-level openDrawer rather than this two-argument
     * member. That call runs in a coroutine launched in the given scope.
     */
    private fun openDrawer(scope: CoroutineScope, drawerState: DrawerState) {
        scope.launch { com.m404.app.openDrawer(drawerState) }
    }

    private fun torState(state: MutableState<TorManager.TorState>): TorManager.TorState {
        return state.value
    }

    private fun isTorReady(state: MutableState<Boolean>): Boolean {
        return state.value
    }

    private fun isAccountSheetVisible(state: MutableState<Boolean>): Boolean {
        return state.value
    }

    private fun setAccountSheetVisible(state: MutableState<Boolean>, value: Boolean) {
        state.value = value
    }

    private fun isTwoFaVerifying(state: State<Boolean>): Boolean {
        return state.value
    }

    private fun twoFaState(state: MutableState<TwoFaState?>): TwoFaState? {
        return state.value
    }

    private fun setTwoFaState(state: MutableState<TwoFaState?>, value: TwoFaState?) {
        state.value = value
    }

    // ─── 2FA sign-in ───────────────────────────────────────────
    private fun onSubmit2fa(
        scope: CoroutineScope,
        twoFaState: MutableState<TwoFaState?>,
        navController: NavHostController,
        showAccountSwitcher: MutableState<Boolean>,
        hasRedirectedAfterLogin: MutableState<Boolean>,
        code: String
    ) {
        // With no 2FA state there is nothing to submit, so it returns. Otherwise the state is
        // copied with isLoading true and error cleared before the coroutine starts, so the sheet
        // shows progress at once. complete2faSwitch gets the state captured before that copy,
        // together with the live twoFaState holder.
        val state = twoFaState(twoFaState) ?: return
        setTwoFaState(twoFaState, state.copy(isLoading = true, error = null))
        scope.launch {
            complete2faSwitch(state, code, this@MainActivity, navController, twoFaState, showAccountSwitcher, hasRedirectedAfterLogin)
        }
    }

    // Dismissal is ignored while a 2FA code is being verified
    private fun onDismissAccountSwitcher(
        scope: CoroutineScope,
        isVerifying: State<Boolean>,
        showAccountSheet: MutableState<Boolean>,
        twoFaState: MutableState<TwoFaState?>
    ) {
        // At the call site, the State passed in is AccountManager.isSwitching, so a dismissal does
        // nothing for as long as any switch is in progress. A dismissal closes the sheet and
        // clears the 2FA state. The pending task is cancelled only if a 2FA state was present,
        // which is read before it is cleared.
        if (!isTwoFaVerifying(isVerifying)) {
            setAccountSheetVisible(showAccountSheet, false)
            val hadState = twoFaState(twoFaState) != null
            setTwoFaState(twoFaState, null)
            if (hadState) {
                scope.launch { cancelSwitch2faTask() }
            }
        }
    }

    private fun onAccountSelected(
        scope: CoroutineScope,
        navController: NavHostController,
        twoFaState: MutableState<TwoFaState?>,
        showAccountSwitcher: MutableState<Boolean>,
        hasRedirectedAfterLogin: MutableState<Boolean>,
        accountId: String
    ) {
        // At the call site, roleNavigationDone arrives as hasRedirectedAfterLogin, so
        // switchAccount gets the same flag that MainScreen's role redirect uses.
        scope.launch {
            switchAccount(
                accountId, this@MainActivity, navController, twoFaState, showAccountSwitcher, hasRedirectedAfterLogin)
        }
    }

    private fun onAddAccount(
        scope: CoroutineScope,
        showAccountSheet: MutableState<Boolean>,
        navController: NavHostController,
        hasRedirectedAfterLogin: MutableState<Boolean>
    ) {
        // The sheet is hidden synchronously, before logoutToLogin's coroutine starts.
        setAccountSheetVisible(showAccountSheet, false)
        scope.launch {
            logoutToLogin(this@MainActivity, navController, hasRedirectedAfterLogin)
        }
    }

    /** Loads the client's first page, its conversations, into the API cache so that it opens at once. */
    suspend fun loadClientPages() {
        // A new ThreadApi is built on each call from the app's shared HTTP client and cache
        // manager. The returned threads are discarded, and whatever getThreads throws reaches the
        // caller.
        ThreadApi(MarketplaceApp.instance.httpClient, MarketplaceApp.instance.apiCacheManager).getThreads()
    }

    /**
     * Set from MainScreen's LaunchedEffect keyed on the controller, and null until MainScreen
     * first composes.
     */
    private var navController: NavHostController? = null
    /**
     * A plain mutableStateOf that is not saved, so a new activity instance starts locked again
     * when a PIN is enabled. Every PinScreen outcome sets it to true, and a relock sets it to
     * false.
     */
    private var isPinVerified = mutableStateOf(false)
    /**
     * Set by PinScreen's duress path before unlocking. While it is non-null, the start destination
     * is "home" and MainScreen's duress login effect runs.
     */
    val pendingDuressCredentials = mutableStateOf<PinManager.AutoLoginCredentials?>(null)
    /**
     * Sends MainScreen to "duress_2fa" only while pending credentials are also set.
     * AccountManager's switchPending2fa leads there without it.
     */
    val duress2faActive = mutableStateOf(false)
    /** A courier's PIN unlock: the nav graph starts on the courier's dashboard. */
    private val pinLivreurStart = mutableStateOf(false)

    /**
     * isConnecting gates the duress, role and auto-restart effects. showNativeNav enables drawer
     * gestures, shows the bottom bar and keys the drawer state.
     */
    @Composable
    fun MainScreen(config: UIConfig?, isConnecting: Boolean, showNativeNav: Boolean) {
        // Every Tor transition recomposes MainScreen and restarts the effects keyed on torState.
        val torState by torManager.state.collectAsState()
        // A new state each time the drawer's sheet comes or goes: a sheet of no width (signed out)
        // puts both anchors at 0, and a state left at 0 would settle open when the sheet fills in.
        val drawerState = rememberSaveable(showNativeNav, saver = DrawerState.Saver { true }) { DrawerState(DrawerValue.Closed) }
        // Coroutines launched here from callbacks (uploads, account switches, drawer moves) are
        // cancelled when MainScreen leaves composition.
        val scope = rememberCoroutineScope()
        val navController = rememberNavController()
        val isUploadingAvatar = remember { mutableStateOf(false) }
        // Declared before the picker because the picker's callback launches it. Its result goes to
        // onProfileCropResult together with the shared upload flag.
        val cropLauncher = rememberLauncherForActivityResult(
            contract = ActivityResultContracts.StartActivityForResult()
        ) { result -> onProfileCropResult(this@MainActivity, scope, isUploadingAvatar, result) }
        // A null uri means the user left the picker without choosing, and nothing happens.
        val imagePickerLauncher = rememberLauncherForActivityResult(
            contract = ActivityResultContracts.GetContent()
        ) { uri: Uri? ->
            if (uri == null) return@rememberLauncherForActivityResult
            // A type the resolver cannot determine is taken as image/jpeg and passes. "image/png"
            // passes too, while "application/pdf" gets the unsupported-format toast.
            val mimeType = contentResolver.getType(uri) ?: "image/jpeg"
            if (!mimeType.startsWith("image/")) {
                Toast.makeText(this@MainActivity, "Format non supporté", Toast.LENGTH_SHORT).show()
                return@rememberLauncherForActivityResult
            }
            // The chosen image goes through CropActivity with the UserAvatar settings, and the
            // result comes back to cropLauncher.
            val cropIntent = CropActivity.createIntent(this@MainActivity, uri, CropConfig.UserAvatar)
            cropLauncher.launch(cropIntent)
        }
        val user = config?.user

        // LaunchedEffect compares its keys with equals, so the metadata updates again only when
        // the user value changes, not on every config emission.
        LaunchedEffect(user) {
            updateAccountMetadata(config)
        }

        // Copies the remembered controller into the activity field. Because it is keyed on the
        // controller, it reruns only if a new controller is created.
        LaunchedEffect(navController) {
            this@MainActivity.navController = navController
        }

        // Starts false. Apart from the reads below, only the effect launched beside the NavHost
        // receives this state, and the redirect effects return early until it is true.
        val navGraphReadyState = remember { mutableStateOf(false) }
        var navGraphReady by navGraphReadyState

        // Reading these four states here makes each of them a restart key for the effects below.
        val pendingCredentials by pendingDuressCredentials
        val duress2fa by duress2faActive
        val switching by AccountManager.isSwitching.collectAsState()
        val switchPending2fa by AccountManager.switchPending2fa.collectAsState()

        // Acts only when isConnecting is true, the graph is ready, no switch is in progress and
        // Tor is Connected rather than Reconnecting. Then pending credentials with duress2fa set,
        // or a switch awaiting 2FA, open "duress_2fa". launchSingleTop keeps reruns from stacking
        // copies of that screen.
        LaunchedEffect(isConnecting, torState, pendingCredentials, duress2fa, navGraphReady, switching, switchPending2fa) {
            if (!isConnecting || !navGraphReady || switching) return@LaunchedEffect
            if (torState !is TorManager.TorState.Connected) return@LaunchedEffect
            if ((pendingCredentials != null && duress2fa) || switchPending2fa) {
                navController.navigate("duress_2fa") { launchSingleTop = true }
            }
        }

        // This finishes the duress login once credentials are pending and the graph is set, as
        // soon as Tor is Connected. It is not keyed on torState, so a reconnect neither cancels it
        // nor starts it a second time; the login itself clears the credentials.
        LaunchedEffect(pendingCredentials, navGraphReady) {
            val credentials = pendingCredentials ?: return@LaunchedEffect
            if (!navGraphReady) return@LaunchedEffect
            // Suspends until Tor reports Connected. The returned state is only used to build the
            // argument below.
            val connected = torManager.state.first { it is TorManager.TorState.Connected }
            // The two mutableStateOf wrappers are fresh holders of the connected state and
            // readiness at this moment. pendingDuressCredentials is passed as the live field that
            // the login clears.
            duressAutoLogin(navController, pendingDuressCredentials, mutableStateOf(connected), mutableStateOf(navGraphReady))
        }

        // A signed-out user goes to first-launch onboarding, or to login, once Tor and the graph
        // are ready.
        val isAuthenticated by MarketplaceApp.instance.uiConfigManager.isAuthenticated.collectAsState()
        LaunchedEffect(isAuthenticated, torState, navGraphReady, switching, switchPending2fa) {
            // The first four states are snapshots of this run's keys, wrapped for the call, while
            // pendingDuressCredentials and duress2faActive are the live activity fields. A change
            // in any key cancels a run that is still suspended and starts a new one.
            navGraphRedirect(
                isAuthenticated, navController, mutableStateOf(navGraphReady), mutableStateOf(switching),
                mutableStateOf(switchPending2fa), mutableStateOf(torState), pendingDuressCredentials, duress2faActive
            )
        }

        // A client's services start, and its first page loads, once per session (pageLoaded).
        LaunchedEffect(isAuthenticated, torState, config) {
            // Gets MainScreen's scope rather than this effect's, so any work it launches in that
            // scope is not cancelled when a change of sign-in, Tor state or config restarts the
            // effect.
            mainScreenClientInit(scope, isAuthenticated, this@MainActivity, mutableStateOf(torState))
        }

        // Remembered for MainScreen's lifetime. It is also handed to account selection, adding an
        // account and 2FA submission as hasRedirectedAfterLogin.
        val roleNavigationDone = remember { mutableStateOf(false) }

        LaunchedEffect(isConnecting, config) {
            // Needs isConnecting, a user in config and no earlier redirect.
            if (!isConnecting || config?.user == null || roleNavigationDone.value) return@LaunchedEffect
            if (navController.currentDestination?.route == "login") {
                // The flag is set only when this redirect fires from "login". On any other route
                // nothing is recorded, and the effect checks again on the next config change.
                // popUpTo("login") inclusive removes login from the stack, so Back cannot return
                // to it.
                roleNavigationDone.value = true
                navController.navigate("home") { popUpTo("login") { inclusive = true } }
            }
        }

        // After a log-in lands on "messages", a vendor or admin goes on to their own home.
        LaunchedEffect(isAuthenticated, config) {
            // Receives the same roleNavigationDone holder as the effect above.
            roleRedirect(isAuthenticated, config, navController, roleNavigationDone)
        }

        // ─── Auto-reconnect si connexion perdue ───
        LaunchedEffect(isConnecting, torState) {
            if (!isConnecting) return@LaunchedEffect
            // Reconnecting already has its own overlay and is left to run, as is a bootstrap in progress.
            if (torState is TorManager.TorState.Connected || torState is TorManager.TorState.Reconnecting) return@LaunchedEffect
            if (torState is TorManager.TorState.Bootstrapping || torState is TorManager.TorState.Connecting) return@LaunchedEffect
            // With a PIN enabled and not yet entered, Tor is not restarted behind the PIN screen.
            // isPinVerified is not a key, so the next isConnecting or torState change is what runs
            // this check again.
            if (MarketplaceApp.instance.pinManager.isPinEnabled() && !isPinVerified.value) return@LaunchedEffect
            // Reached only in Idle or Error. If torState changes during the two seconds, the
            // effect is cancelled and the restart is skipped. Error followed by Connecting after
            // one second leaves Tor alone, while Error held for two seconds triggers one restart.
            delay(2_000)
            torManager.restart()
        }

        // With the drawer open, Back closes it. The two handlers cannot both be enabled, because
        // they test opposite drawer states.
        BackHandler(enabled = drawerState.isOpen) { scope.launch { mainScreenDrawerClose(drawerState) } }

        // At the root of the stack with the drawer closed, Back calls finish() rather than
        // exitApp, so the Tor service is not stopped here.
        BackHandler(enabled = !drawerState.isOpen && navController.previousBackStackEntry == null) { finish() }

        // Keeps the previous Tor state to catch transitions into Connected. It starts as Idle, so
        // the first Connected counts. Connected, then Reconnecting, then Connected counts again
        // and reruns geo setup, while recomposition with the same state does not restart the
        // effect.
        val prevTorStateHolder = remember { mutableStateOf<TorManager.TorState>(TorManager.TorState.Idle) }
        LaunchedEffect(torState) {
            if (torState is TorManager.TorState.Connected
                && prevTorStateHolder.value !is TorManager.TorState.Connected) {
                val appContext = MarketplaceApp.instance
                if (appContext.geoManager.isGeoEnabled()) {
                    appContext.geoManager.initialize()
                }
            }
            // Updated after the check, so the comparison above sees the state from before this
            // transition.
            prevTorStateHolder.value = torState
        }

        val shouldRelock by MarketplaceApp.instance.shouldRelock.collectAsState()
        // The relock flag is consumed in both branches so it does not stay true. With a PIN
        // enabled, isPinVerified is cleared first, which brings PinScreen back on the next
        // composition.
        LaunchedEffect(shouldRelock) {
            if (shouldRelock && MarketplaceApp.instance.pinManager.isPinEnabled()) {
                isPinVerified.value = false
                MarketplaceApp.instance.consumeRelock()
            } else if (shouldRelock) {
                MarketplaceApp.instance.consumeRelock()
            }
        }

        val pinManager = MarketplaceApp.instance.pinManager
        // Binding currentState lets the Error branch read message through a smart cast. Connected
        // and Reconnecting share the full UI, and Reconnecting only adds the overlay.
        when (val currentState = torState) {
            is TorManager.TorState.Connected,
            is TorManager.TorState.Reconnecting -> {
                // The PIN check sits in the Connected/Reconnecting branch, so PinScreen appears
                // only in those two states.
                if (pinManager.isPinEnabled() && !isPinVerified.value) {
                    // Every outcome unlocks the UI. onDuress stores the credentials before setting
                    // isPinVerified, so when the graph composes, its start destination already
                    // sees them and picks "home".
                    PinScreen(
                        onSuccess = { accountType ->
                            isPinVerified.value = true
                            // At the start no nav graph is set yet: the courier's dashboard is then
                            // the start destination of the graph composed next.
                            pinLivreurStart.value = accountType == PinManager.AccountType.LIVREUR
                            if (pinLivreurStart.value && navController.currentBackStackEntry != null) {
                                // Runs only when a back stack already exists, as after a relock.
                                // With no entries yet, the start destination below handles the
                                // courier case instead.
                                navController.navigate("livreur/dashboard") {
                                    popUpTo(0) { inclusive = true }
                                }
                            }
                        },
                        onDuress = { duressCreds ->
                            pendingDuressCredentials.value = duressCreds
                            isPinVerified.value = true
                        },
                        onDuressNuke = {
                            isPinVerified.value = true
                        },
                        onWipeSuccess = {
                            isPinVerified.value = true
                        },
                        updateManager = updateManager,
                    )
                } else {
                    // Remembered inside this branch, so the sheet's visibility resets when the
                    // branch leaves composition, as on a relock or when Tor falls back to
                    // Connecting.
                    val showAccountSwitcher = remember { mutableStateOf(false) }
                    val accounts by AccountManager.accounts.collectAsState()
                    val activeAccountId by AccountManager.activeAccountId.collectAsState()
                    // Kept as a State instead of a delegate because onDismissAccountSwitcher takes
                    // the State itself.
                    val switchingState = AccountManager.isSwitching.collectAsState()
                    // null means no 2FA step is in progress. onSubmit2fa and
                    // onDismissAccountSwitcher both read and write it.
                    val twoFaState = remember { mutableStateOf<TwoFaState?>(null) }

                    Box(modifier = Modifier.fillMaxSize()) {
                        // Swiping follows showNativeNav. With native navigation off, drawerState
                        // can still move the drawer, but swipes cannot.
                        ModalNavigationDrawer(
                            drawerContent = {
                                MainScreenDrawer(
                                    showNativeNav, config, this@MainActivity, navController, scope, drawerState,
                                    imagePickerLauncher, roleNavigationDone, showAccountSwitcher, isUploadingAvatar
                                ).Content()
                            },
                            drawerState = drawerState,
                            gesturesEnabled = showNativeNav,
                        ) {
                            // Passed to BottomNavBar as the current location, and recomputed on
                            // each navigation through effectiveUrl's state read.
                            val currentUrl = effectiveUrl(navController)
                            // Start destination follows the user's role, unless a duress login is pending
                            val startDestination = remember {
                                if (pendingDuressCredentials.value != null) {
                                    "home"
                                } else if (pinLivreurStart.value) {
                                    "livreur/dashboard"
                                } else {
                                    when (MarketplaceApp.instance.uiConfigManager.config.value?.user?.role) {
                                        "grossiste" -> "grossiste"
                                        "client" -> "messages"
                                        "vendor" -> "vendor"
                                        "admin" -> "admin"
                                        else -> "home"
                                    }
                                }
                            }
                            // Runs once when this content enters composition. It holds
                            // navGraphReadyState, which the redirect effects above wait on.
                            LaunchedEffect(Unit, block = NavGraphReadyEffect(navGraphReadyState))
                            Column(modifier = Modifier.fillMaxSize()) {
                                // Entering screens fade in over 70 ms while sliding from one fifth
                                // of the width to the right, for example 216 px on a 1080 px
                                // container. Exits fade out in 35 ms. Pops mirror this: the
                                // entering screen comes from the left fifth, and the leaving one
                                // slides right.
                                NavHost(
                                    navController      = navController,
                                    startDestination   = startDestination,
                                    modifier           = Modifier.weight(1f),
                                    enterTransition    = {
                                        fadeIn(tween(durationMillis = 70)) +
                                            slideInHorizontally(tween(durationMillis = 70)) { it / 5 }
                                    },
                                    exitTransition     = { fadeOut(tween(durationMillis = 35)) },
                                    popEnterTransition = {
                                        fadeIn(tween(durationMillis = 70)) +
                                            slideInHorizontally(tween(durationMillis = 70)) { -it / 5 }
                                    },
                                    popExitTransition  = {
                                        fadeOut(tween(durationMillis = 70)) +
                                            slideOutHorizontally(tween(durationMillis = 70)) { it / 5 }
                                    },
                                ) {
                                    // The route strings here are the patterns that effectiveUrl
                                    // compares against, so renaming one can change the address
                                    // BottomNavBar receives.
                                    composable("login") { LoginRoute(navController, this@MainActivity)(this, it) }
                                    composable("service_unavailable") { with(ServiceUnavailableRoute(navController)) { invoke(it) } }
                                    composable("register") { RegisterDestination(navController)(this, it) }
                                    composable("onboarding/first-launch") { FirstLaunchOnboardingRoute(navController)(this, it) }
                                    // role is a required path argument, as in
                                    // "onboarding/post-register/r".
                                    composable(
                                        "onboarding/post-register/{role}",
                                        arguments = listOf(navArgument("role") { type = NavType.StringType })
                                    ) { PostRegisterDestination(navController).content(this, it) }
                                    composable("messages") { UnifiedMessagingDestination(navController)(this, it) }
                                    composable("address-book") { AddressBookRoute(navController, it) }
                                    composable("contacts") { AddressBookEffectComposable(navController)(this, it) }
                                    composable("groups/create") { MainScreenGroupCreateRoute(navController).Content(this, it) }
                                    composable(
                                        "groups/{id}/settings",
                                        arguments = listOf(navArgument("id") { type = NavType.StringType })
                                    ) { GroupSettingsComposable(navController).Content(this, it) }
                                    composable("recovery/pgp") { PgpRecoveryComposable(navController).Content(this, it) }
                                    composable("pin/setup") { PinSetupComposable(navController).Content(this, it) }
                                    composable("duress_2fa") { Duress2faComposable(this@MainActivity, navController).Content(this, it) }
                                    composable("home") { with(HomeRouteContent(navController)) { invoke(it) } }
                                    composable("vendor") { with(VendorDashboardComposable(navController)) { invoke(it) } }
                                    composable("admin") { with(AdminDashboardRouteContent(navController)) { invoke(it) } }
                                    composable("admin/users") { AdminUsersDestination(navController)(this, it) }
                                    composable(
                                        "admin/users/{id}",
                                        arguments = listOf(navArgument("id") { type = NavType.StringType })
                                    ) { AdminUserDetailDestination(navController)(this, it) }
                                    composable("admin/shops") { AdminShopsDestination(navController)(this, it) }
                                    composable(
                                        "admin/shops/{id}",
                                        arguments = listOf(navArgument("id") { type = NavType.StringType })
                                    ) { AdminShopDetailDestination(navController)(this, it) }
                                    composable("admin/products") { AdminProductsDestination(navController)(this, it) }
                                    composable("admin/products/featured") { AdminFeaturedProductsDestination(navController)(this, it) }
                                    composable("admin/orders") { AdminOrdersDestination(navController)(this, it) }
                                    composable(
                                        "admin/orders/{id}",
                                        arguments = listOf(navArgument("id") { type = NavType.StringType })
                                    ) { AdminOrderDetailDestination(navController)(this, it) }
                                    composable("admin/categories") { AdminCategoriesDestination(navController)(this, it) }
                                    composable("admin/categories/create") { AdminCategoryFormDestination(navController)(this, it) }
                                    composable(
                                        "admin/categories/{id}/edit",
                                        arguments = listOf(navArgument("id") { type = NavType.StringType })
                                    ) { AdminCategoryFormComposable(navController)(this, it) }
                                    composable("admin/escrows") { AdminEscrowsDestination(navController)(this, it) }
                                    composable("admin/reviews/reports") { AdminReviewReportsDestination(navController)(this, it) }
                                    composable("admin/faq") { AdminFaqRoute(navController)(this, it) }
                                    composable("admin/faq/create") { AdminFaqCreateRoute(navController)(this, it) }
                                    composable(
                                        "admin/faq/edit/{itemId}",
                                        arguments = listOf(navArgument("itemId") { type = NavType.StringType })
                                    ) { AdminFaqEditRoute(navController)(this, it) }
                                    composable("admin/settings") { with(AdminSettingsRoute(navController)) { Content(it) } }
                                    composable("admin/server-health") { with(AdminServerHealthRoute(navController)) { Content(it) } }
                                    composable("admin/logs") { with(AdminLogsRoute(navController)) { Content(it) } }
                                    composable("admin/wallets") { AdminWalletsRoute(navController)(this, it) }
                                    composable("admin/wallets/audit") { AdminLedgerAuditRoute(navController)(this, it) }
                                    composable("admin/ledger") { AdminLedgerRoute(navController)(this, it) }
                                    composable("admin/alerts") { with(AdminAlertsRoute(navController)) { Content(it) } }
                                    composable("admin/support") { with(AdminSupportRoute(navController)) { Content(it) } }
                                    composable(
                                        "admin/support/{ticketId}",
                                        arguments = listOf(navArgument("ticketId") { type = NavType.StringType })
                                    ) { with(AdminSupportDetailRoute(navController)) { Content(it) } }
                                    composable("admin/disputes") { AdminDisputesDestination(navController)(this, it) }
                                    composable(
                                        "admin/disputes/{id}",
                                        arguments = listOf(navArgument("id") { type = NavType.StringType })
                                    ) { AdminDisputeDetailDestination(navController)(this, it) }
                                    composable("admin/chat/rooms") { AdminChatRoomsComposable(navController)(this, it) }
                                    composable("admin/channels") { AdminChannelsRoute(navController)(this, it) }
                                    composable("admin/channels/create") { AdminChannelCreateRoute(navController)(this, it) }
                                    composable(
                                        "admin/channels/{id}/edit",
                                        arguments = listOf(navArgument("id") { type = NavType.StringType })
                                    ) { AdminChannelEditRoute(navController)(this, it) }
                                    composable(
                                        "admin/channels/{id}",
                                        arguments = listOf(navArgument("id") { type = NavType.StringType })
                                    ) { AdminChannelDetailRoute(navController)(this, it) }
                                    composable("grossiste") { MainScreenGrossisteDashboardRoute(navController).Content(this, it) }
                                    composable("grossiste/shop") { MainScreenGrossisteShopRoute(navController).Content(this, it) }
                                    // The wholesaler's shop form is the vendor's; once saved, the shop shows above the dashboard.
                                    composable("grossiste/shop/create") {
                                        // The first argument is true for this create route and
                                        // false for the edit form below. Saving pops back to
                                        // "grossiste", keeping it, and then pushes
                                        // "grossiste/shop"; cancelling just pops the form.
                                        VendorShopFormScreen(true, { navController.popBackStack() }, { navController.navigate("grossiste/shop") { popUpTo("grossiste") } })
                                    }
                                    composable("grossiste/shop/form") {
                                        VendorShopFormScreen(false, { navController.popBackStack() }, { navController.navigate("grossiste/shop") { popUpTo("grossiste") } })
                                    }
                                    composable("grossiste/products") { GrossisteProductListComposable(navController).invoke(this, it) }
                                    composable("grossiste/products/create") { VendorProductFormComposable(navController).invoke(this, it) }
                                    composable("grossiste/products/{id}/edit", arguments = listOf(navArgument("id") { type = NavType.StringType })) {
                                        VendorProductEditComposable(navController).invoke(this, it)
                                    }
                                    composable("grossiste/orders") { GrossisteOrderListComposable(navController).invoke(this, it) }
                                    composable("grossiste/orders/{id}", arguments = listOf(navArgument("id") { type = NavType.StringType })) {
                                        GrossisteOrderDetailComposable(navController).invoke(this, it)
                                    }
                                    // The wholesaler's payment methods are the vendor's screen.
                                    composable("grossiste/payment-methods") { VendorPaymentMethodsComposable(navController, this@MainActivity).invoke(this, it) }
                                    // userId is nullable with a null default, so "messages/new"
                                    // with no query also matches. effectiveUrl tests this exact
                                    // pattern string.
                                    composable(
                                        "messages/new?userId={userId}",
                                        arguments = listOf(navArgument("userId") {
                                            type = NavType.StringType
                                            nullable = true
                                            defaultValue = null
                                        })
                                    ) { NewMessageRoute(navController)(this, it) }
                                    composable(
                                        "thread/{id}",
                                        arguments = listOf(navArgument("id") { type = NavType.StringType })
                                    ) { with(ThreadDetailRoute(navController, this@MainActivity)) { Content(it) } }
                                    composable(
                                        "thread/{id}/gallery",
                                        arguments = listOf(navArgument("id") { type = NavType.StringType })
                                    ) { MediaGalleryRoute(navController).Content(this, it) }
                                    // userId and username are required path segments and must be
                                    // URI-encoded if they can contain "/" or "?". picture and
                                    // lastSeen default to null and online to false, so
                                    // "user-profile/42/ann" on its own is a valid route.
                                    composable(
                                        "user-profile/{userId}/{username}?picture={picture}&online={online}&lastSeen={lastSeen}",
                                        arguments = listOf(
                                            navArgument("userId") { type = NavType.StringType },
                                            navArgument("username") { type = NavType.StringType },
                                            navArgument("picture") {
                                                type = NavType.StringType
                                                nullable = true
                                                defaultValue = null
                                            },
                                            navArgument("online") {
                                                type = NavType.BoolType
                                                defaultValue = false
                                            },
                                            navArgument("lastSeen") {
                                                type = NavType.StringType
                                                nullable = true
                                                defaultValue = null
                                            }
                                        )
                                    ) { UserProfileDestination(navController)(this, it) }
                                    composable("settings") { SettingsDestination(navController, this@MainActivity)(this, it) }
                                    composable("settings/messaging") { MessagingSettingsDestination(navController)(this, it) }
                                    composable("settings/notifications") { NotificationSettingsDestination(navController)(this, it) }
                                    composable("settings/notifications/muted") { MutedConversationsDestination(navController)(this, it) }
                                    composable("settings/2fa") { with(TwoFactorRouteContent(navController)) { invoke(it) } }
                                    composable("referral") { with(ReferralRouteContent(navController)) { invoke(it) } }
                                    composable("help") { with(SupportListRouteContent(navController)) { invoke(it) } }
                                    // subject defaults to "", so "help/create" without a query
                                    // opens with an empty subject.
                                    composable(
                                        "help/create?subject={subject}",
                                        arguments = listOf(navArgument("subject") {
                                            type = NavType.StringType
                                            defaultValue = ""
                                        })
                                    ) { with(SupportCreateRouteContent(navController)) { invoke(it) } }
                                    composable(
                                        "help/{ticketId}",
                                        arguments = listOf(navArgument("ticketId") { type = NavType.StringType })
                                    ) { with(SupportDetailRouteContent(navController)) { invoke(it) } }
                                    composable("vendor/shop") { with(VendorShopComposable(navController)) { invoke(it) } }
                                    composable("vendor/shop/form") { with(VendorShopFormFirstComposable(navController)) { invoke(it) } }
                                    composable("vendor/shop/create") { with(VendorShopFormSecondComposable(navController)) { invoke(it) } }
                                    composable("vendor/products") { VendorProductListRoute(navController, it) }
                                    composable("vendor/orders") { VendorOrderListRoute(navController, it) }
                                    composable("vendor/reviews") { VendorReviewListRoute(navController).Content(this, it) }
                                    composable("vendor/accounting") { VendorAccountingRoute(navController, it) }
                                    composable("vendor/payment-methods") { VendorPaymentMethodsRoute(navController, it, this@MainActivity) }
                                    composable("vendor/disputes") { VendorDisputeListRoute(navController).Content(this, it) }
                                    composable("vendor/disputes/{id}", arguments = listOf(navArgument("id") { type = NavType.StringType })) {
                                        VendorDisputeDetailRoute(navController).Content(this, it)
                                    }
                                    composable("vendor/orders/{id}", arguments = listOf(navArgument("id") { type = NavType.StringType })) {
                                        VendorOrderDetailRoute(navController, it)
                                    }
                                    composable("vendor/livreurs") { VendorLivreurListComposable(navController).invoke(this, it) }
                                    composable("vendor/catalog") { VendorCatalogBrowseComposable(navController).invoke(this, it) }
                                    composable("vendor/catalog/product/{slug}", arguments = listOf(navArgument("slug") { type = NavType.StringType })) {
                                        VendorCatalogProductRoute(navController)(this, it)
                                    }
                                    composable("vendor/catalog/shops/{slug}", arguments = listOf(navArgument("slug") { type = NavType.StringType })) {
                                        VendorCatalogShopRoute(navController)(this, it)
                                    }
                                    composable("vendor/catalog/cart") { VendorCatalogCartRoute(navController)(this, it) }
                                    composable("vendor/catalog/checkout") { VendorCatalogCheckoutRoute(navController)(this, it) }
                                    composable("vendor/catalog/checkout/payment/{orderId}", arguments = listOf(navArgument("orderId") { type = NavType.StringType })) {
                                        VendorCatalogPaymentRoute(navController)(this, it)
                                    }
                                    composable("vendor/catalog/orders") { VendorCatalogOrdersRoute(navController)(this, it) }
                                    composable("vendor/catalog/orders/{id}", arguments = listOf(navArgument("id") { type = NavType.StringType })) {
                                        MainScreenVendorCatalogOrderDetailRoute(navController).Content(this, it)
                                    }
                                    composable("vendor/pickup") { VendorPickupComposable(navController).invoke(this, it) }
                                    composable("vendor/zones") { VendorZoneListRoute(navController).Content(this, it) }
                                    composable("vendor/zones/create/{mode}", arguments = listOf(navArgument("mode") { type = NavType.StringType })) {
                                        VendorZoneCreateRoute(navController).Content(this, it)
                                    }
                                    // mode defaults to "standard" here, while the create route
                                    // takes it as a required path segment. "vendor/zones/7/edit"
                                    // gets mode "standard", and "vendor/zones/create/m" gets "m".
                                    composable(
                                        "vendor/zones/{id}/edit?mode={mode}",
                                        arguments = listOf(
                                            navArgument("id") { type = NavType.StringType },
                                            navArgument("mode") { type = NavType.StringType; defaultValue = "standard" },
                                        ),
                                    ) { VendorZoneEditRoute(navController).Content(this, it) }
                                    composable("vendor/promo-codes") { VendorPromoListDestination(navController)(this, it) }
                                    composable("vendor/promo-codes/create") { VendorPromoFormCreateDestination(navController)(this, it) }
                                    composable("vendor/promo-codes/{id}/edit", arguments = listOf(navArgument("id") { type = NavType.StringType })) {
                                        VendorPromoFormEditDestination(navController)(this, it)
                                    }
                                    composable("vendor/products/create") { VendorProductCreateRoute(navController, it) }
                                    composable("vendor/products/{id}/edit", arguments = listOf(navArgument("id") { type = NavType.StringType })) {
                                        VendorProductEditRoute(navController, it)
                                    }
                                    composable("wallet") { WalletOverviewComposable(navController).Content(this, it) }
                                    composable("wallet/{currency}", arguments = listOf(navArgument("currency") { type = NavType.StringType })) {
                                        with(WalletDetailRoute(navController)) { invoke(it) }
                                    }
                                    composable("wallet/{currency}/deposit", arguments = listOf(navArgument("currency") { type = NavType.StringType })) {
                                        with(DepositRoute(navController)) { invoke(it) }
                                    }
                                    composable("wallet/{currency}/withdraw", arguments = listOf(navArgument("currency") { type = NavType.StringType })) {
                                        with(WithdrawRoute(navController, this@MainActivity)) { invoke(it) }
                                    }
                                    composable(
                                        "wallet/{currency}/withdrawal/{id}",
                                        arguments = listOf(
                                            navArgument("currency") { type = NavType.StringType },
                                            navArgument("id") { type = NavType.StringType }
                                        )
                                    ) { with(WithdrawalDetailRoute(navController)) { invoke(it) } }
                                    // Three optional query values, all nullable strings, so
                                    // "products/mug" on its own passes all three as null.
                                    composable(
                                        "products/{slug}?expressZoneId={expressZoneId}&expressSurcharge={expressSurcharge}&supportsPickup={supportsPickup}",
                                        arguments = listOf(
                                            navArgument("slug") { type = NavType.StringType },
                                            navArgument("expressZoneId") {
                                                type = NavType.StringType
                                                nullable = true
                                                defaultValue = null
                                            },
                                            navArgument("expressSurcharge") {
                                                type = NavType.StringType
                                                nullable = true
                                                defaultValue = null
                                            },
                                            navArgument("supportsPickup") {
                                                type = NavType.StringType
                                                nullable = true
                                                defaultValue = null
                                            }
                                        )
                                    ) { ProductDetailRoute(navController, this@MainActivity)(this, it) }
                                    composable("products") { ProductListRoute(navController)(this, it) }
                                    composable("express/products") { ExpressProductsDestination(navController)(this, it) }
                                    composable("express/cart") { ExpressCartDestination(navController)(this, it) }
                                    composable("express/checkout") { ExpressCheckoutRoute(navController, it) }
                                    composable(
                                        "express/confirmation/{orderId}",
                                        arguments = listOf(navArgument("orderId") { type = NavType.StringType })
                                    ) { ExpressOrderConfirmationRoute(navController, it) }
                                    composable("categories") { with(CategoriesRedirect(navController)) { invoke(it) } }
                                    composable(
                                        "category/{slug}",
                                        arguments = listOf(navArgument("slug") { type = NavType.StringType })
                                    ) { with(CategorySlugRedirect(navController)) { invoke(it) } }
                                    composable("search") { SearchRoute(navController)(this, it) }
                                    composable("shops") { ShopListRoute(navController)(this, it) }
                                    composable(
                                        "shops/{slug}",
                                        arguments = listOf(navArgument("slug") { type = NavType.StringType })
                                    ) { ShopDetailRoute(navController, this@MainActivity)(this, it) }
                                    composable(
                                        "shops/{slug}/reviews",
                                        arguments = listOf(navArgument("slug") { type = NavType.StringType })
                                    ) { ShopReviewsDestination(navController).content(this, it) }
                                    composable("cart") { with(CartRoute(navController)) { invoke(it) } }
                                    composable("checkout") { with(CheckoutRoute(navController)) { invoke(it) } }
                                    composable("payment/{orderId}", arguments = listOf(navArgument("orderId") { type = NavType.StringType })) {
                                        with(PaymentRoute(navController)) { invoke(it) }
                                    }
                                    composable("orders") { with(OrdersRoute(navController)) { invoke(it) } }
                                    composable("orders/{orderId}", arguments = listOf(navArgument("orderId") { type = NavType.StringType })) {
                                        OrderDetailDestination(navController).content(this, it)
                                    }
                                    composable(
                                        "orders/{orderId}/review/{shopId}",
                                        arguments = listOf(
                                            navArgument("orderId") { type = NavType.StringType },
                                            navArgument("shopId") { type = NavType.StringType }
                                        )
                                    ) { CreateReviewDestination(navController).content(this, it) }
                                    composable(
                                        "orders/{orderId}/dispute/{shopId}",
                                        arguments = listOf(
                                            navArgument("orderId") { type = NavType.StringType },
                                            navArgument("shopId") { type = NavType.StringType }
                                        )
                                    ) { DisputeCreateDestination(navController).content(this, it) }
                                    composable("disputes/{id}", arguments = listOf(navArgument("id") { type = NavType.StringType })) {
                                        DisputeDetailDestination(navController).content(this, it)
                                    }
                                    composable("orders/{id}/pickup", arguments = listOf(navArgument("id") { type = NavType.StringType })) {
                                        PickupConfirmationComposable(navController)(this, it)
                                    }
                                    composable("livreur/login") { LivreurLoginRoute(navController, this@MainActivity, it) }
                                    // The courier dashboard receives MainScreen's scope, so any
                                    // work it launches there is tied to MainScreen's composition.
                                    composable("livreur/dashboard") { LivreurDashboardComposable(navController, scope)(this, it) }
                                    composable(
                                        "livreur/deliveries/{id}",
                                        arguments = listOf(navArgument("id") { type = NavType.StringType })
                                    ) { LivreurDeliveryDetailComposable(navController)(this, it) }
                                }

                                // The bottom bar appears only with native navigation, and it gets
                                // an empty item list when there is no config. Taps go through
                                // navigateNative, so an unknown path lands on home.
                                if (showNativeNav) {
                                    val bottomNav = config?.navigation?.bottomNav ?: emptyList()
                                    BottomNavBar(
                                        bottomNav,
                                        currentUrl,
                                        { path -> navigateNative(path, navController) },
                                        { openDrawer(scope, drawerState) }
                                    )
                                }
                            }
                        }

                        // Overlay shown while Tor reconnects
                        if (currentState is TorManager.TorState.Reconnecting) {
                            // Drawn after the drawer in the same Box, so it lies above the drawer
                            // and its content. The scrim is drawn at 60% alpha.
                            Box(
                                modifier = Modifier
                                    .fillMaxSize()
                                    .background(MaterialTheme.colorScheme.scrim.copy(alpha = 0.6f)),
                                contentAlignment = Alignment.Center
                            ) {
                                Column(
                                    modifier = Modifier
                                        .background(MaterialTheme.colorScheme.surface, RoundedCornerShape(16.dp))
                                        .padding(32.dp),
                                    verticalArrangement = Arrangement.Top,
                                    horizontalAlignment = Alignment.CenterHorizontally
                                ) {
                                    CircularProgressIndicator(
                                        modifier = Modifier.size(40.dp),
                                        color = MaterialTheme.colorScheme.primary
                                    )
                                    Spacer(modifier = Modifier.height(16.dp))
                                    Text(
                                        text = getString(R.string.tor_reconnecting),
                                        color = MaterialTheme.colorScheme.onSurface,
                                        fontSize = 14.sp
                                    )
                                }
                            }
                        }

                        // The callbacks, in order, are: select, add account, remove (which goes
                        // straight to AccountManager), submit the 2FA code, and dismiss.
                        if (showAccountSwitcher.value) {
                            AccountSwitcherSheet(
                                accounts,
                                activeAccountId,
                                switchingState.value,
                                twoFaState.value,
                                { accountId ->
                                    onAccountSelected(scope, navController, twoFaState, showAccountSwitcher, roleNavigationDone, accountId)
                                },
                                { onAddAccount(scope, showAccountSwitcher, navController, roleNavigationDone) },
                                { accountId -> AccountManager.removeAccount(accountId) },
                                { code ->
                                    onSubmit2fa(scope, twoFaState, navController, showAccountSwitcher, roleNavigationDone, code)
                                },
                                { onDismissAccountSwitcher(scope, switchingState, showAccountSwitcher, twoFaState) }
                            )
                        }

                        // A product's or shop's share opens the conversation picker, which sends it as a message.
                        shareToChatRequest.value?.let { request ->
                            ConversationPickerSheet(request.type, request.slug, request.id, { shareToChatRequest.value = null }, { shareToChatRequest.value = null })
                        }
                    }
                }
            }
            is TorManager.TorState.Idle,
            is TorManager.TorState.Bootstrapping,
            is TorManager.TorState.Connecting -> {
                // Offline before connecting, the error screen with an empty message replaces the
                // splash, and its retry restarts Tor. isOnline is collected only in the
                // non-connected branches.
                val isOnline by MarketplaceApp.instance.networkMonitor.isOnline.collectAsState()
                if (!isOnline) {
                    ConnectionErrorScreen("", false, { torManager.restart() })
                } else {
                    SplashScreen(torState)
                }
            }
            is TorManager.TorState.Error -> {
                // Error always shows the error screen, with Tor's message and whether the network
                // is up, and retry restarts Tor. The auto-restart effect above also restarts Tor
                // after two seconds when isConnecting is true and the PIN check allows it.
                val isOnline by MarketplaceApp.instance.networkMonitor.isOnline.collectAsState()
                ConnectionErrorScreen(currentState.message, isOnline, { torManager.restart() })
            }
        }
    }
}
