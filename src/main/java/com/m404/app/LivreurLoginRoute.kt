/*
 * Connects the livreur login screen to navigation: success opens the dashboard, back pops, and PIN
 * setup stores credentials before opening pin/setup; the activity's update manager is passed
 * straight through.
 */
package com.m404.app

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import com.m404.app.security.PinSetupCredentialHolder
import com.m404.app.ui.livreur.LivreurLoginScreen

@Composable
internal fun AnimatedContentScope.LivreurLoginRoute(
    navCtrl: NavHostController,
    activity: MainActivity,
    backStackEntry: NavBackStackEntry
) {
    LivreurLoginScreen(
        onBack = { navCtrl.popBackStack() },
        onLoginSuccess = {
            navCtrl.navigate("livreur/dashboard") {
                // Dropping the login entry inclusively keeps back from the dashboard from
                // returning to the login form.
                popUpTo("livreur/login") { inclusive = true }
            }
        },
        onNavigateToPinSetup = { shopSlug, username, password ->
            // Credentials reach the PIN setup screen through the holder,
            // not through the route.
            PinSetupCredentialHolder.set(username, password, shopSlug)
            navCtrl.navigate("pin/setup")
        },
        updateManager = activity.updateManager
    )
}
