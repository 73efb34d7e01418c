/*
 * Renders the admin dashboard screen for its navigation destination, with the screen's back action
 * popping the navigation back stack.
 */
package com.m404.app

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.m404.app.ui.admin.AdminDashboardScreen

internal class AdminDashboardRouteContent(private val navCtrl: NavHostController) {
    @Composable
    fun AnimatedContentScope.invoke(scope: NavBackStackEntry) {
        // popBackStack returns to the previous destination, and its Boolean result is ignored.
        AdminDashboardScreen(
            onBack = { navCtrl.popBackStack() }
        )
    }
}
