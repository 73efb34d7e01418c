package com.m404.app

import android.net.Uri
import android.widget.Toast
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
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
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalNavigationDrawer
import androidx.compose.material3.Text
import androidx.compose.material3.DrawerValue
import androidx.compose.material3.rememberDrawerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.navigation.NavHostController
import androidx.navigation.NavType
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import androidx.navigation.navArgument
import com.m404.app.config.UIConfig
import com.m404.app.crop.CropActivity
import com.m404.app.crop.CropConfig
import com.m404.app.security.AccountManager
import com.m404.app.security.PinManager
import com.m404.app.ui.bottomnav.BottomNavBar
import com.m404.app.ui.error.ConnectionErrorScreen
import com.m404.app.ui.pin.PinScreen
import com.m404.app.ui.sidebar.AccountSwitcherSheet
import com.m404.app.ui.sidebar.TwoFaState
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class MainActivity : AppCompatActivity() {

    private var navController: NavHostController? = null
    private lateinit var torManager: TorManager
    /**
     * This lives on the activity, not in remember, so it outlives any single composition. It
     * becomes false on relock and true on every PinScreen outcome.
     */
    private var isPinVerified = mutableStateOf(false)
    /**
     * A non-null value means a duress login is waiting. The effects in MainScreen act on it once
     * Tor and the nav graph are ready.
     */
    val pendingDuressCredentials = mutableStateOf<PinManager.AutoLoginCredentials?>(null)
    val duress2faActive = mutableStateOf(false)

    @Composable
    fun MainScreen(config: UIConfig?, isConnecting: Boolean, showNativeNav: Boolean) {
        val torState by torManager.state.collectAsState()
        val drawerState = rememberDrawerState(initialValue = DrawerValue.Closed)
        val scope = rememberCoroutineScope()
        val navController = rememberNavController()
        val isUploadingAvatar = remember { mutableStateOf(false) }
        val cropLauncher = rememberLauncherForActivityResult(
            contract = ActivityResultContracts.StartActivityForResult()
        ) { result -> activityResultHandler(scope, isUploadingAvatar, result) }
        val imagePickerLauncher = rememberLauncherForActivityResult(
            contract = ActivityResultContracts.GetContent()
        ) { uri: Uri? ->
            if (uri == null) return@rememberLauncherForActivityResult
            // An unknown MIME type is treated as JPEG, so content whose type can't be resolved
            // still goes on to cropping.
            val mimeType = contentResolver.getType(uri) ?: "image/jpeg"
            if (!mimeType.startsWith("image/")) {
                Toast.makeText(this@MainActivity, "Format non supporté", Toast.LENGTH_SHORT).show()
                return@rememberLauncherForActivityResult
            }
            // The picked image goes through the crop screen first. Its result reaches
            // activityResultHandler, which shares isUploadingAvatar with the drawer.
            val cropIntent = CropActivity.createIntent(this@MainActivity, uri, CropConfig.UserAvatar)
            cropLauncher.launch(cropIntent)
        }
        val user = config?.user

        // Keyed on user, so the active account's profile is saved again whenever the user value
        // changes. A null user saves nothing.
        LaunchedEffect(user) {
            config?.user?.let { AccountManager.updateActiveAccountProfile(it) }
        }

        // The local navController shadows the property, so the qualified this@MainActivity is
        // needed to write the field.
        LaunchedEffect(navController) {
            this@MainActivity.navController = navController
        }

        var navGraphReady by remember { mutableStateOf(false) }

        val pendingCredentials by pendingDuressCredentials
        val duress2fa by duress2faActive
        val switching by AccountManager.isSwitching.collectAsState()
        val switchPending2fa by AccountManager.switchPending2fa.collectAsState()

        // The effect restarts whenever any of these seven keys changes, because any one of them
        // can be the last condition to become true. It navigates only when every guard passes. For
        // example, credentials set while Tor is still Connecting do nothing until torState turns
        // Connected, and that change restarts the effect.
        LaunchedEffect(isConnecting, torState, pendingCredentials, duress2fa, navGraphReady, switching, switchPending2fa) {
            // navGraphReady is required because navigating before the NavHost has set its graph on
            // the controller fails. No redirect happens while an account switch is in progress.
            if (!isConnecting || !navGraphReady || switching) return@LaunchedEffect
            if (torState !is TorManager.TorState.Connected) return@LaunchedEffect
            // There are two ways into the same screen: a duress login that needs a second factor,
            // or an account switch that is waiting for 2FA.
            if ((pendingCredentials != null && duress2fa) || switchPending2fa) {
                // launchSingleTop stops repeated runs of this effect from stacking several
                // duress_2fa entries on the back stack.
                navController.navigate("duress_2fa") { launchSingleTop = true }
            }
        }

        // This finishes the duress login once credentials are pending, Tor is Connected and the
        // graph is set. It runs again each time torState or navGraphReady changes while the
        // credentials stay non-null. So a Connected → Reconnecting → Connected cycle calls
        // completeDuressLogin a second time if the credentials have not been cleared by then.
        LaunchedEffect(pendingCredentials, torState, navGraphReady) {
            val credentials = pendingCredentials ?: return@LaunchedEffect
            if (torState !is TorManager.TorState.Connected || !navGraphReady) return@LaunchedEffect
            completeDuressLogin(credentials, navController)
        }

        val roleNavigationDone = remember { mutableStateOf(false) }

        LaunchedEffect(isConnecting, config) {
            // roleNavigationDone makes the login → home redirect happen at most once for this
            // flag's lifetime. The flag is passed to the drawer and the account handlers.
            if (!isConnecting || config?.user == null || roleNavigationDone.value) return@LaunchedEffect
            // This redirects only from the login screen, so a user already deep in the graph is
            // not pulled back to home when config changes.
            if (navController.currentDestination?.route == "login") {
                roleNavigationDone.value = true
                // Popping "login" inclusively removes it, so Back from home does not return to the
                // login form.
                navController.navigate("home") { popUpTo("login") { inclusive = true } }
            }
        }

        // ─── Auto-reconnect si connexion perdue ───
        LaunchedEffect(isConnecting, torState) {
            // This is the auto-reconnect loop. It only runs while a connection is wanted.
            if (!isConnecting) return@LaunchedEffect
            // Reconnecting already has its own overlay and is left to run.
            if (torState is TorManager.TorState.Connected || torState is TorManager.TorState.Reconnecting) return@LaunchedEffect
            // Tor is not restarted while the PIN screen is still waiting. The effect is not keyed
            // on isPinVerified, so unlocking alone does not restart this check.
            if (MarketplaceApp.instance.pinManager.isPinEnabled() && !isPinVerified.value) return@LaunchedEffect
            // The 2 s wait is cancelled if isConnecting or torState changes first, because
            // LaunchedEffect cancels its running block when a key changes. restart() is reached
            // only if the state stays non-connected for the full delay.
            delay(2_000)
            torManager.restart()
        }

        // The two BackHandlers never overlap: this one handles an open drawer, and the next one
        // handles a closed drawer.
        BackHandler(enabled = drawerState.isOpen) { scope.launch { drawerState.close() } }

        // With the drawer closed and nothing under the current entry, Back finishes the activity
        // instead of popping the last screen.
        BackHandler(enabled = !drawerState.isOpen && navController.previousBackStackEntry == null) { finish() }

        // It starts at Idle so that the very first Connected state counts as a transition.
        val prevTorStateHolder = remember { mutableStateOf<TorManager.TorState>(TorManager.TorState.Idle) }
        LaunchedEffect(torState) {
            // This runs only on the transition into Connected, not on every emission. Reconnecting
            // is not Connected, so a Reconnecting → Connected step also counts and calls
            // initialize() again.
            if (torState is TorManager.TorState.Connected
                && prevTorStateHolder.value !is TorManager.TorState.Connected) {
                val appContext = MarketplaceApp.instance
                if (appContext.geoManager.isGeoEnabled()) {
                    appContext.geoManager.initialize()
                }
            }
            // This is updated after the check so the comparison always uses the state from the
            // previous run.
            prevTorStateHolder.value = torState
        }

        val shouldRelock by MarketplaceApp.instance.shouldRelock.collectAsState()
        // The relock flag is consumed in both branches. collectAsState() here requires a
        // StateFlow, and a StateFlow ignores a write of the value it already holds. If the flag
        // were left true, a later relock request would not restart this effect. Verification is
        // reset only when a PIN is enabled.
        LaunchedEffect(shouldRelock) {
            if (shouldRelock && MarketplaceApp.instance.pinManager.isPinEnabled()) {
                isPinVerified.value = false
                MarketplaceApp.instance.consumeRelock()
            } else if (shouldRelock) {
                MarketplaceApp.instance.consumeRelock()
            }
        }

        val pinManager = MarketplaceApp.instance.pinManager
        // Connected and Reconnecting share one UI, so the NavHost and its back stack stay composed
        // during a reconnect. Only an overlay is added on top.
        when (val currentState = torState) {
            is TorManager.TorState.Connected,
            is TorManager.TorState.Reconnecting -> {
                // While the PIN screen shows, the whole else branch below leaves composition. When
                // it comes back, the values remembered inside it (switcher visibility, 2FA state,
                // startDestination) are created fresh. navController survives because it is
                // remembered above this when.
                if (pinManager.isPinEnabled() && !isPinVerified.value) {
                    PinScreen(
                        onSuccess = { accountType ->
                            isPinVerified.value = true
                            if (accountType == PinManager.AccountType.LIVREUR) {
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
                        updateManager = getUpdateManager(),
                    )
                } else {
                    val showAccountSwitcher = remember { mutableStateOf(false) }
                    val accounts by AccountManager.accounts.collectAsState()
                    val activeAccountId by AccountManager.activeAccountId.collectAsState()
                    val switchingState = AccountManager.isSwitching.collectAsState()
                    val twoFaState = remember { mutableStateOf<TwoFaState?>(null) }

                    Box(modifier = Modifier.fillMaxSize()) {
                        // Drawer gestures are tied to showNativeNav, the same flag that shows the
                        // bottom bar.
                        ModalNavigationDrawer(
                            drawerContent = {
                                DrawerContent(
                                    showNativeNav, config, navController, scope, drawerState,
                                    imagePickerLauncher, roleNavigationDone, showAccountSwitcher, isUploadingAvatar
                                )
                            },
                            drawerState = drawerState,
                            gesturesEnabled = showNativeNav,
                        ) {
                            // This is passed to the bottom bar below.
                            val currentUrl = effectiveUrl(navController)
                            // Start destination follows the user's role, unless a duress login is pending
                            val startDestination = remember {
                                if (pendingDuressCredentials.value != null) {
                                    "home"
                                } else {
                                    // This reads the config from uiConfigManager directly, not
                                    // from the config parameter.
                                    when (MarketplaceApp.instance.uiConfigManager.config.value?.user?.role) {
                                        "grossiste" -> "grossiste"
                                        "client" -> "messages"
                                        "vendor" -> "vendor"
                                        "admin" -> "admin"
                                        else -> "home"
                                    }
                                }
                            }
                            // LaunchedEffect bodies run after the composition that contains them
                            // is applied. By then the NavHost below has set its graph, even though
                            // this effect is written above it. Flipping the flag restarts the two
                            // effects keyed on navGraphReady.
                            LaunchedEffect(Unit) {
                                navGraphReady = true
                            }
                            Column(modifier = Modifier.fillMaxSize()) {
                                // Enter slides in from a fifth of the width to the right, and
                                // pop-enter from the left. For example, on a 1080 px wide
                                // container the slide starts 216 px off position. A forward exit
                                // only fades, in 35 ms, half the 70 ms of the other transitions.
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
                                    composable("login") { LoginScreen(navController, this@MainActivity) }
                                    composable("duress_2fa") { Duress2faScreen(this@MainActivity, navController) }
                                    composable("service_unavailable") { ServiceUnavailableScreen(navController) }
                                    composable("register") { RegisterScreen(navController) }
                                    composable("onboarding/first-launch") { FirstLaunchOnboardingScreen(navController) }
                                    composable(
                                        "onboarding/post-register/{role}",
                                        arguments = listOf(navArgument("role") { type = NavType.StringType })
                                    ) { entry ->
                                        PostRegisterOnboardingScreen(entry.arguments?.getString("role").orEmpty(), navController)
                                    }
                                    composable("messages") { MessagesScreen(navController) }
                                    composable(
                                        "messages/new?userId={userId}",
                                        arguments = listOf(navArgument("userId") {
                                            type = NavType.StringType
                                            nullable = true
                                            defaultValue = null
                                        })
                                    ) { entry ->
                                        NewMessageScreen(entry.arguments?.getString("userId"), navController)
                                    }
                                    composable(
                                        "thread/{id}",
                                        arguments = listOf(navArgument("id") { type = NavType.StringType })
                                    ) { entry ->
                                        ThreadScreen(entry.arguments?.getString("id").orEmpty(), navController, this@MainActivity)
                                    }
                                    composable(
                                        "thread/{id}/gallery",
                                        arguments = listOf(navArgument("id") { type = NavType.StringType })
                                    ) { entry ->
                                        ThreadGalleryScreen(entry.arguments?.getString("id").orEmpty(), navController)
                                    }
                                    composable("address-book") { AddressBookScreen(navController) }
                                    composable("contacts") { ContactsScreen(navController) }
                                    composable("groups/create") { CreateGroupScreen(navController) }
                                    composable(
                                        "groups/{id}/settings",
                                        arguments = listOf(navArgument("id") { type = NavType.StringType })
                                    ) { entry ->
                                        GroupSettingsScreen(entry.arguments?.getString("id").orEmpty(), navController)
                                    }
                                    composable("wallet") { WalletScreen(navController) }
                                    composable(
                                        "wallet/{currency}",
                                        arguments = listOf(navArgument("currency") { type = NavType.StringType })
                                    ) { entry ->
                                        WalletCurrencyScreen(entry.arguments?.getString("currency").orEmpty(), navController)
                                    }
                                    composable(
                                        "wallet/{currency}/deposit",
                                        arguments = listOf(navArgument("currency") { type = NavType.StringType })
                                    ) { entry ->
                                        DepositScreen(entry.arguments?.getString("currency").orEmpty(), navController)
                                    }
                                    composable(
                                        "wallet/{currency}/withdraw",
                                        arguments = listOf(navArgument("currency") { type = NavType.StringType })
                                    ) { entry ->
                                        WithdrawScreen(entry.arguments?.getString("currency").orEmpty(), navController, this@MainActivity)
                                    }
                                    composable(
                                        "wallet/{currency}/withdrawal/{id}",
                                        arguments = listOf(
                                            navArgument("currency") { type = NavType.StringType },
                                            navArgument("id") { type = NavType.StringType }
                                        )
                                    ) { entry ->
                                        WithdrawalDetailScreen(
                                            entry.arguments?.getString("currency").orEmpty(),
                                            entry.arguments?.getString("id").orEmpty(),
                                            navController
                                        )
                                    }
                                    composable("settings") { SettingsScreen(navController, this@MainActivity) }
                                    composable("settings/notifications") { NotificationSettingsScreen(navController) }
                                    composable("settings/notifications/muted") { MutedConversationsScreen(navController) }
                                    composable("settings/messaging") { MessagingSettingsScreen(navController) }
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
                                    ) { entry ->
                                        UserProfileScreen(
                                            entry.arguments?.getString("userId").orEmpty(),
                                            entry.arguments?.getString("username").orEmpty(),
                                            entry.arguments?.getString("picture"),
                                            entry.arguments?.getBoolean("online") ?: false,
                                            entry.arguments?.getString("lastSeen"),
                                            navController
                                        )
                                    }
                                    composable("products") { ProductsScreen(navController) }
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
                                    ) { entry ->
                                        ProductDetailScreen(
                                            entry.arguments?.getString("slug").orEmpty(),
                                            entry.arguments?.getString("expressZoneId"),
                                            entry.arguments?.getString("expressSurcharge"),
                                            entry.arguments?.getString("supportsPickup"),
                                            navController,
                                            this@MainActivity
                                        )
                                    }
                                    composable("search") { SearchScreen(navController) }
                                    composable("shops") { ShopsScreen(navController) }
                                    composable(
                                        "shops/{slug}",
                                        arguments = listOf(navArgument("slug") { type = NavType.StringType })
                                    ) { entry ->
                                        ShopDetailScreen(entry.arguments?.getString("slug").orEmpty(), navController, this@MainActivity)
                                    }
                                    composable("categories") { CategoriesScreen(navController) }
                                    composable(
                                        "category/{slug}",
                                        arguments = listOf(navArgument("slug") { type = NavType.StringType })
                                    ) { entry ->
                                        CategoryScreen(entry.arguments?.getString("slug").orEmpty(), navController)
                                    }
                                    composable("cart") { CartScreen(navController) }
                                    composable("checkout") { CheckoutScreen(navController) }
                                    composable(
                                        "payment/{orderId}",
                                        arguments = listOf(navArgument("orderId") { type = NavType.StringType })
                                    ) { entry ->
                                        PaymentScreen(entry.arguments?.getString("orderId").orEmpty(), navController)
                                    }
                                    composable("orders") { OrdersScreen(navController) }
                                    composable(
                                        "orders/{orderId}",
                                        arguments = listOf(navArgument("orderId") { type = NavType.StringType })
                                    ) { entry ->
                                        OrderDetailScreen(entry.arguments?.getString("orderId").orEmpty(), navController)
                                    }
                                    composable(
                                        "shops/{slug}/reviews",
                                        arguments = listOf(navArgument("slug") { type = NavType.StringType })
                                    ) { entry ->
                                        ShopReviewsScreen(entry.arguments?.getString("slug").orEmpty(), navController)
                                    }
                                    composable(
                                        "orders/{orderId}/review/{shopId}",
                                        arguments = listOf(
                                            navArgument("orderId") { type = NavType.StringType },
                                            navArgument("shopId") { type = NavType.StringType }
                                        )
                                    ) { entry ->
                                        OrderReviewScreen(
                                            entry.arguments?.getString("orderId").orEmpty(),
                                            entry.arguments?.getString("shopId").orEmpty(),
                                            navController
                                        )
                                    }
                                    composable(
                                        "orders/{orderId}/dispute/{shopId}",
                                        arguments = listOf(
                                            navArgument("orderId") { type = NavType.StringType },
                                            navArgument("shopId") { type = NavType.StringType }
                                        )
                                    ) { entry ->
                                        OpenDisputeScreen(
                                            entry.arguments?.getString("orderId").orEmpty(),
                                            entry.arguments?.getString("shopId").orEmpty(),
                                            navController
                                        )
                                    }
                                    composable(
                                        "disputes/{id}",
                                        arguments = listOf(navArgument("id") { type = NavType.StringType })
                                    ) { entry ->
                                        DisputeDetailScreen(entry.arguments?.getString("id").orEmpty(), navController)
                                    }
                                    composable("referral") { ReferralScreen(navController) }
                                    composable("help") { HelpScreen(navController) }
                                    composable(
                                        "help/create?subject={subject}",
                                        arguments = listOf(navArgument("subject") {
                                            type = NavType.StringType
                                            defaultValue = ""
                                        })
                                    ) { entry ->
                                        CreateTicketScreen(entry.arguments?.getString("subject").orEmpty(), navController)
                                    }
                                    // This route follows "help/create?subject={subject}" and also
                                    // takes a single segment after "help/".
                                    composable(
                                        "help/{ticketId}",
                                        arguments = listOf(navArgument("ticketId") { type = NavType.StringType })
                                    ) { entry ->
                                        TicketDetailScreen(entry.arguments?.getString("ticketId").orEmpty(), navController)
                                    }
                                    composable("settings/2fa") { TwoFactorSettingsScreen(navController) }
                                    composable("home") { HomeScreen(navController) }
                                    composable("admin") { AdminDashboardScreen(navController) }
                                    composable("admin/users") { AdminUsersScreen(navController) }
                                    composable(
                                        "admin/users/{id}",
                                        arguments = listOf(navArgument("id") { type = NavType.StringType })
                                    ) { entry ->
                                        AdminUserDetailScreen(entry.arguments?.getString("id").orEmpty(), navController)
                                    }
                                    composable("admin/shops") { AdminShopsScreen(navController) }
                                    composable(
                                        "admin/shops/{id}",
                                        arguments = listOf(navArgument("id") { type = NavType.StringType })
                                    ) { entry ->
                                        AdminShopDetailScreen(entry.arguments?.getString("id").orEmpty(), navController)
                                    }
                                    composable("admin/products") { AdminProductsScreen(navController) }
                                    composable("admin/products/featured") { AdminFeaturedProductsScreen(navController) }
                                    composable("admin/orders") { AdminOrdersScreen(navController) }
                                    composable(
                                        "admin/orders/{id}",
                                        arguments = listOf(navArgument("id") { type = NavType.StringType })
                                    ) { entry ->
                                        AdminOrderDetailScreen(entry.arguments?.getString("id").orEmpty(), navController)
                                    }
                                    composable("admin/escrows") { AdminEscrowsScreen(navController) }
                                    composable("admin/disputes") { AdminDisputesScreen(navController) }
                                    composable(
                                        "admin/disputes/{id}",
                                        arguments = listOf(navArgument("id") { type = NavType.StringType })
                                    ) { entry ->
                                        AdminDisputeDetailScreen(entry.arguments?.getString("id").orEmpty(), navController)
                                    }
                                    composable("admin/reviews/reports") { AdminReviewReportsScreen(navController) }
                                    composable("admin/categories") { AdminCategoriesScreen(navController) }
                                    // A null id opens the category form in create mode, and the
                                    // edit route passes the id.
                                    composable("admin/categories/create") { AdminCategoryFormScreen(null, navController) }
                                    composable(
                                        "admin/categories/{id}/edit",
                                        arguments = listOf(navArgument("id") { type = NavType.StringType })
                                    ) { entry ->
                                        AdminCategoryFormScreen(entry.arguments?.getString("id"), navController)
                                    }
                                    composable("admin/chat/rooms") { AdminChatRoomsScreen(navController) }
                                    composable("admin/channels") { AdminChannelsScreen(navController) }
                                    // A null id puts the channel form in create mode.
                                    composable("admin/channels/create") { AdminChannelFormScreen(null, navController) }
                                    composable(
                                        "admin/channels/{id}/edit",
                                        arguments = listOf(navArgument("id") { type = NavType.StringType })
                                    ) { entry ->
                                        AdminChannelFormScreen(entry.arguments?.getString("id"), navController)
                                    }
                                    composable(
                                        "admin/channels/{id}",
                                        arguments = listOf(navArgument("id") { type = NavType.StringType })
                                    ) { entry ->
                                        AdminChannelDetailScreen(entry.arguments?.getString("id").orEmpty(), navController)
                                    }
                                    composable("admin/wallets") { AdminWalletsScreen(navController) }
                                    composable("admin/wallets/audit") { AdminWalletAuditScreen(navController) }
                                    composable("admin/ledger") { AdminLedgerScreen(navController) }
                                    composable("admin/faq") { AdminFaqScreen(navController) }
                                    // A null itemId puts the FAQ form in create mode.
                                    composable("admin/faq/create") { AdminFaqFormScreen(null, navController) }
                                    composable(
                                        "admin/faq/edit/{itemId}",
                                        arguments = listOf(navArgument("itemId") { type = NavType.StringType })
                                    ) { entry ->
                                        AdminFaqFormScreen(entry.arguments?.getString("itemId"), navController)
                                    }
                                    composable("admin/support") { AdminSupportScreen(navController) }
                                    composable(
                                        "admin/support/{ticketId}",
                                        arguments = listOf(navArgument("ticketId") { type = NavType.StringType })
                                    ) { entry ->
                                        AdminTicketDetailScreen(entry.arguments?.getString("ticketId").orEmpty(), navController)
                                    }
                                    composable("admin/settings") { AdminSettingsScreen(navController) }
                                    composable("admin/logs") { AdminLogsScreen(navController) }
                                    composable("admin/server-health") { AdminServerHealthScreen(navController) }
                                    composable("admin/alerts") { AdminAlertsScreen(navController) }
                                    composable("vendor") { VendorDashboardScreen(navController) }
                                    composable("vendor/shop") { VendorShopScreen(navController) }
                                    composable("vendor/shop/form") { VendorShopFormScreen(navController) }
                                    composable("vendor/shop/create") { VendorShopCreateScreen(navController) }
                                    composable("vendor/products") { VendorProductsScreen(navController) }
                                    composable("vendor/products/create") { VendorProductFormScreen(null, navController) }
                                    // There is no argument list here, so {id} is read with the
                                    // default string type.
                                    composable("vendor/products/{id}/edit") { entry ->
                                        VendorProductFormScreen(entry.arguments?.getString("id"), navController)
                                    }
                                    composable("vendor/orders") { VendorOrdersScreen(navController) }
                                    composable(
                                        "vendor/orders/{id}",
                                        arguments = listOf(navArgument("id") { type = NavType.StringType })
                                    ) { entry ->
                                        VendorOrderDetailScreen(entry.arguments?.getString("id").orEmpty(), navController)
                                    }
                                    composable("vendor/accounting") { VendorAccountingScreen(navController) }
                                    composable("vendor/payment-methods") { VendorPaymentMethodsScreen(navController, this@MainActivity) }
                                    composable("vendor/disputes") { VendorDisputesScreen(navController) }
                                    composable(
                                        "vendor/disputes/{id}",
                                        arguments = listOf(navArgument("id") { type = NavType.StringType })
                                    ) { entry ->
                                        VendorDisputeDetailScreen(entry.arguments?.getString("id").orEmpty(), navController)
                                    }
                                    composable("vendor/reviews") { VendorReviewsScreen(navController) }
                                    composable("vendor/zones") { VendorZonesScreen(navController) }
                                    // mode is a required path segment when creating a zone.
                                    composable(
                                        "vendor/zones/create/{mode}",
                                        arguments = listOf(navArgument("mode") { type = NavType.StringType })
                                    ) { entry ->
                                        VendorZoneFormScreen(null, entry.arguments?.getString("mode").orEmpty(), navController)
                                    }
                                    // When editing, mode is an optional query parameter. It falls
                                    // back to "standard" both in the declaration and at the call
                                    // site.
                                    composable(
                                        "vendor/zones/{id}/edit?mode={mode}",
                                        arguments = listOf(
                                            navArgument("id") { type = NavType.StringType },
                                            navArgument("mode") {
                                                type = NavType.StringType
                                                defaultValue = "standard"
                                            }
                                        )
                                    ) { entry ->
                                        VendorZoneFormScreen(
                                            entry.arguments?.getString("id"),
                                            entry.arguments?.getString("mode") ?: "standard",
                                            navController
                                        )
                                    }
                                    composable("vendor/promo-codes") { VendorPromoCodesScreen(navController) }
                                    composable("vendor/promo-codes/create") { VendorPromoCodeFormScreen(null, navController) }
                                    composable(
                                        "vendor/promo-codes/{id}/edit",
                                        arguments = listOf(navArgument("id") { type = NavType.StringType })
                                    ) { entry ->
                                        VendorPromoCodeFormScreen(entry.arguments?.getString("id"), navController)
                                    }
                                    composable("express/products") { ExpressProductsScreen(navController) }
                                    composable("express/cart") { ExpressCartScreen(navController) }
                                    composable("express/checkout") { ExpressCheckoutScreen(navController) }
                                    composable(
                                        "express/confirmation/{orderId}",
                                        arguments = listOf(navArgument("orderId") { type = NavType.StringType })
                                    ) { entry ->
                                        ExpressConfirmationScreen(entry.arguments?.getString("orderId").orEmpty(), navController)
                                    }
                                    composable("livreur/login") { LivreurLoginScreen(navController, this@MainActivity) }
                                    composable("livreur/dashboard") { LivreurDashboardScreen(navController, scope) }
                                    composable(
                                        "livreur/deliveries/{id}",
                                        arguments = listOf(navArgument("id") { type = NavType.StringType })
                                    ) { entry ->
                                        LivreurDeliveryDetailScreen(entry.arguments?.getString("id").orEmpty(), navController)
                                    }
                                    composable("vendor/livreurs") { VendorLivreursScreen(navController) }
                                    composable("vendor/pickup") { VendorPickupScreen(navController) }
                                    composable(
                                        "orders/{id}/pickup",
                                        arguments = listOf(navArgument("id") { type = NavType.StringType })
                                    ) { entry ->
                                        OrderPickupScreen(entry.arguments?.getString("id").orEmpty(), navController)
                                    }
                                    composable("vendor/catalog") { VendorCatalogScreen(navController) }
                                    composable(
                                        "vendor/catalog/product/{slug}",
                                        arguments = listOf(navArgument("slug") { type = NavType.StringType })
                                    ) { entry ->
                                        VendorCatalogProductScreen(entry.arguments?.getString("slug").orEmpty(), navController)
                                    }
                                    composable(
                                        "vendor/catalog/shops/{slug}",
                                        arguments = listOf(navArgument("slug") { type = NavType.StringType })
                                    ) { entry ->
                                        VendorCatalogShopScreen(entry.arguments?.getString("slug").orEmpty(), navController)
                                    }
                                    composable("vendor/catalog/cart") { VendorCatalogCartScreen(navController) }
                                    composable("vendor/catalog/checkout") { VendorCatalogCheckoutScreen(navController) }
                                    composable(
                                        "vendor/catalog/checkout/payment/{orderId}",
                                        arguments = listOf(navArgument("orderId") { type = NavType.StringType })
                                    ) { entry ->
                                        VendorCatalogPaymentScreen(entry.arguments?.getString("orderId").orEmpty(), navController)
                                    }
                                    composable("vendor/catalog/orders") { VendorCatalogOrdersScreen(navController) }
                                    composable(
                                        "vendor/catalog/orders/{id}",
                                        arguments = listOf(navArgument("id") { type = NavType.StringType })
                                    ) { entry ->
                                        VendorCatalogOrderDetailScreen(entry.arguments?.getString("id").orEmpty(), navController)
                                    }
                                    composable("grossiste") { GrossisteDashboardScreen(navController) }
                                    composable("grossiste/shop") { GrossisteShopScreen(navController) }
                                    composable("grossiste/shop/create") { GrossisteShopCreateScreen(navController) }
                                    composable("grossiste/shop/form") { GrossisteShopFormScreen(navController) }
                                    composable("grossiste/products") { GrossisteProductsScreen(navController) }
                                    composable("grossiste/products/create") { GrossisteProductFormScreen(null, navController) }
                                    // As with the vendor form, {id} has no declared type and is
                                    // read as a string.
                                    composable("grossiste/products/{id}/edit") { entry ->
                                        GrossisteProductFormScreen(entry.arguments?.getString("id"), navController)
                                    }
                                    composable("grossiste/orders") { GrossisteOrdersScreen(navController) }
                                    composable(
                                        "grossiste/orders/{id}",
                                        arguments = listOf(navArgument("id") { type = NavType.StringType })
                                    ) { entry ->
                                        GrossisteOrderDetailScreen(entry.arguments?.getString("id").orEmpty(), navController)
                                    }
                                    composable("grossiste/payment-methods") { GrossistePaymentMethodsScreen(navController, this@MainActivity) }
                                    composable("recovery/pgp") { PgpRecoveryScreen(navController) }
                                    composable("pin/setup") { PinSetupScreen(navController) }
                                }

                                if (showNativeNav) {
                                    // A config without navigation gives an empty bar instead of
                                    // failing.
                                    val bottomNav = config?.navigation?.bottomNav ?: emptyList()
                                    BottomNavBar(
                                        bottomNav,
                                        currentUrl,
                                        { path -> navigateNative(path, navController) },
                                        { scope.launch { drawerState.open() } }
                                    )
                                }
                            }
                        }

                        // Overlay shown while Tor reconnects
                        if (currentState is TorManager.TorState.Reconnecting) {
                            // This is drawn after the drawer inside the same Box, so it sits above
                            // the app content. The scrim is 60% alpha.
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

                        // This is also a later child of the Box, so the sheet draws above the
                        // drawer and the app content.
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
                    }
                }
            }
            is TorManager.TorState.Idle,
            is TorManager.TorState.Bootstrapping,
            is TorManager.TorState.Connecting -> {
                // Before Tor connects, the device's network state chooses between the offline
                // error and the splash screen. The splash screen receives the current Tor state.
                val isOnline by MarketplaceApp.instance.networkMonitor.isOnline.collectAsState()
                if (!isOnline) {
                    // This case has no Tor error text, so the message is empty and isOnline is
                    // passed as false. Retry restarts Tor.
                    ConnectionErrorScreen("", false, { torManager.restart() })
                } else {
                    SplashScreen(torState)
                }
            }
            is TorManager.TorState.Error -> {
                val isOnline by MarketplaceApp.instance.networkMonitor.isOnline.collectAsState()
                // Error carries its own message. Retry restarts Tor whether or not the device is
                // online.
                ConnectionErrorScreen(currentState.message, isOnline, { torManager.restart() })
            }
        }
    }
}
