/*
 * Links the login screen to navigation and app start-up: a successful login starts the app-wide
 * managers, then replaces login with messages, while the other callbacks push the register,
 * recovery, PIN setup or livreur login routes.
 */
package com.m404.app

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.m404.app.security.PinSetupCredentialHolder
import com.m404.app.ui.auth.LoginScreen

class LoginRoute(
    private val navCtrl: NavHostController,
    private val activity: MainActivity,
) {

    @Composable
    operator fun invoke(
        scope: AnimatedContentScope,
        backStackEntry: NavBackStackEntry,
    ) {
        LoginScreen(
            onLoginSuccess = {
                MarketplaceApp.instance.uiConfigManager.initialize()
                MarketplaceApp.instance.helpManager.initialize()
                MarketplaceApp.instance.uiConfigManager.startPeriodicRefresh()
                MarketplaceApp.instance.pushNotificationManager.initialize()
                navCtrl.navigate("messages") {
                    // The inclusive pop removes login from the back stack, so Back from messages
                    // does not return to it.
                    popUpTo("login") { inclusive = true }
                }
            },
            onNavigateToRegister = { navCtrl.navigate("register") },
            onNavigateToRecoverPgp = { navCtrl.navigate("recovery/pgp") },
            onNavigateToPinSetup = { username, password ->
                PinSetupCredentialHolder.set(username, password)
                navCtrl.navigate("pin/setup")
            },
            onNavigateToLivreurLogin = { navCtrl.navigate("livreur/login") },
            updateManager = activity.updateManager,
        )
    }
}
