/*
 * Hosts the registration screen and decides where a successful sign-up leads: to post-register
 * onboarding for the given role, or otherwise to login.
 */
package com.m404.app

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.m404.app.ui.auth.RegisterScreen

class RegisterDestination(private val navCtrl: NavHostController) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        RegisterScreen(
            onNavigateToMain = { role ->
                if (MarketplaceApp.getInstance().onboardingManager.isPostRegisterPending(role)) {
                    navCtrl.navigate("onboarding/post-register/$role") {
                        // Every exit removes the register entry itself, so back from the next
                        // screen does not return here.
                        popUpTo("register") { inclusive = true }
                    }
                } else {
                    navCtrl.navigate("login") {
                        popUpTo("register") { inclusive = true }
                    }
                }
            },
            onNavigateToLogin = {
                navCtrl.navigate("login") {
                    popUpTo("register") { inclusive = true }
                }
            }
        )
    }
}
