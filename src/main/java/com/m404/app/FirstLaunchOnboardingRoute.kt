/*
 * Shows the first-launch onboarding screen and gives it a done callback that marks first launch
 * complete and moves on to the login route.
 */
package com.m404.app

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.m404.app.ui.onboarding.FirstLaunchOnboardingScreen

class FirstLaunchOnboardingRoute(private val navCtrl: NavHostController) {

    @Composable
    operator fun invoke(scope: AnimatedContentScope, it: NavBackStackEntry) {
        // Remembered per navCtrl, so recompositions reuse the same lambda.
        val onDone = remember(navCtrl) {
            {
                MarketplaceApp.instance.onboardingManager.completeFirstLaunch()
                navCtrl.navigate("login") {
                    // The inclusive pop also removes the onboarding entry, so Back from login
                    // cannot reopen it.
                    popUpTo("onboarding/first-launch") { inclusive = true }
                }
            }
        }
        FirstLaunchOnboardingScreen(onDone)
    }
}
