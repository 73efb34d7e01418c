/*
 * Shows PIN setup using a key pair and an optional livreurId that the PinSetupCredentialHolder
 * handed over before this route opened. If the holder has nothing pending, nothing is composed.
 * After a successful setup, the presence of livreurId decides which flow continues.
 */
package com.m404.app

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.m404.app.security.PinSetupCredentialHolder
import com.m404.app.ui.pin.PinSetupScreen

class PinSetupComposable(private val navCtrl: NavHostController) {
    @Composable
    fun Content(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        // The pending credentials are taken from the holder only once and kept across recompositions
        val credentials = remember { PinSetupCredentialHolder.consume() } ?: return
        // The credentials object must destructure into exactly three parts, in this order.
        // livreurId may be null.
        val (privateKey, publicKey, livreurId) = credentials
        PinSetupScreen(
            privateKey = privateKey,
            publicKey = publicKey,
            onBack = { navCtrl.popBackStack() },
            onSuccess = {
                if (livreurId != null) {
                    // A non-null livreurId selects the courier flow. Popping livreur/login
                    // inclusively means back cannot return to the courier login.
                    navCtrl.navigate("livreur/dashboard") {
                        popUpTo("livreur/login") { inclusive = true }
                    }
                } else {
                    // In the regular-user flow, the app-wide managers are started only after the
                    // PIN exists. Periodic UI config refresh begins after that manager's
                    // initialize call.
                    MarketplaceApp.getInstance().uiConfigManager.initialize()
                    MarketplaceApp.getInstance().helpManager.initialize()
                    MarketplaceApp.getInstance().uiConfigManager.startPeriodicRefresh()
                    MarketplaceApp.getInstance().pushNotificationManager.initialize()
                    // Popping login inclusively removes login and every entry above it, including
                    // this setup screen.
                    navCtrl.navigate("messages") { popUpTo("login") { inclusive = true } }
                }
            },
            livreurId = livreurId
        )
    }
}
