/*
 * Shows the service-unavailable screen, whose back action navigates to the login route instead of
 * popping back to whatever was shown before.
 */
package com.m404.app

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.m404.app.ui.auth.ServiceUnavailableScreen

internal class ServiceUnavailableRoute(
    private val navCtrl: NavHostController,
) {
    @Composable
    operator fun AnimatedContentScope.invoke(it: NavBackStackEntry) {
        ServiceUnavailableScreen(
            onBack = {
                navCtrl.navigate("login") {
                    // Popping up to destination id 0 inclusively clears the existing back stack,
                    // so login is not stacked on top of earlier screens.
                    popUpTo(0) { inclusive = true }
                }
            },
        )
    }
}
