/*
 * Builds the native navigation drawer sheet from the UI config's user and sidebar, and routes each
 * drawer action back to the activity and the navigation controller. Every handler except the
 * picture upload closes the drawer on the given coroutine scope. Logout also clears the session
 * flags and resets navigation to the login route. Shared flags arrive as MutableState holders, so
 * changes made here reach the caller's composition.
 */
package com.m404.app

import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.material3.DrawerState
import androidx.compose.material3.ModalDrawerSheet
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.navigation.NavHostController
import com.m404.app.config.UIConfig
import com.m404.app.ui.sidebar.AppDrawer
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class MainScreenDrawer(
    private val showNativeNav: Boolean,
    private val uiConfig: UIConfig?,
    private val activity: MainActivity,
    private val navCtrl: NavHostController,
    private val scope: CoroutineScope,
    private val drawerState: DrawerState,
    private val profilePictureLauncher: ManagedActivityResultLauncher<String, Uri?>,
    private val hasRedirectedAfterLogin: MutableState<Boolean>,
    private val showAccountSwitcher: MutableState<Boolean>,
    private val isUploadingPicture: MutableState<Boolean>
) {
    @Composable
    fun Content() {
        // When native navigation is off, Content emits nothing at all.
        if (showNativeNav) {
            ModalDrawerSheet {
                val cfg = uiConfig
                val user = cfg?.user
                // The sheet stays empty unless both the config and its user are present.
                if (cfg != null && user != null) {
                    AppDrawer(
                        user = user,
                        sidebar = cfg.navigation.sidebar,
                        currentPath = activity.effectiveUrl(navCtrl),
                        onNavigate = { path ->
                            activity.navigateNative(path, navCtrl)
                            scope.launch { drawerState.close() }
                        },
                        onDestinationClick = {
                            scope.launch { drawerState.close() }
                        },
                        onLogout = {
                            scope.launch {
                                // close() suspends until the drawer finishes closing, so the
                                // logout only starts after that.
                                drawerState.close()
                                MarketplaceApp.instance.performFullLogout(activity)
                                activity.pageLoaded.value = false
                                // This is cleared along with pageLoaded, so the next session
                                // starts in a not-loaded, not-redirected state.
                                hasRedirectedAfterLogin.value = false
                                navCtrl.navigate("login") {
                                    // popUpTo(0) with inclusive clears the whole back stack, so
                                    // Back from login cannot return to signed-in screens.
                                    popUpTo(0) { inclusive = true }
                                }
                            }
                        },
                        onProfilePictureUpload = { profilePictureLauncher.launch("image/*") },
                        onSwitchAccount = {
                            scope.launch { drawerState.close() }
                            showAccountSwitcher.value = true
                        },
                        isUploadingPicture = isUploadingPicture.value,
                    )
                }
            }
        }
    }
}
