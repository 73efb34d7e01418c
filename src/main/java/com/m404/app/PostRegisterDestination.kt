/*
 * Shows onboarding after registration for the role named in the route. On finishing, it records
 * completion for that role and moves on to login.
 */
package com.m404.app

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.m404.app.ui.onboarding.PostRegisterOnboardingScreen

class PostRegisterDestination(private val navCtrl: NavHostController) {
    val content: @Composable AnimatedContentScope.(NavBackStackEntry) -> Unit = { backStackEntry ->
        val role = backStackEntry.arguments?.getString("role") ?: "client"
        PostRegisterOnboardingScreen(
            role = role,
            onDone = {
                MarketplaceApp.instance.onboardingManager.completePostRegister(role)
                navCtrl.navigate("login") {
                    // This matches the route template, not the filled-in path. With inclusive set,
                    // onboarding is removed too, so back from login does not return to it.
                    popUpTo("onboarding/post-register/{role}") { inclusive = true }
                }
            }
        )
    }
}
