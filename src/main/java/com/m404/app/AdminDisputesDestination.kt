/*
 * Lists disputes for admins. Back pops the stack, and a tapped dispute opens its detail
 * destination through the controller.
 */
package com.m404.app

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.m404.app.ui.admin.AdminDisputesScreen

class AdminDisputesDestination(private val navCtrl: NavHostController) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        // The clicked id goes straight into the "admin/disputes/$id" path, so it must be a valid
        // path segment.
        AdminDisputesScreen(
            onBack = remember(navCtrl) { { navCtrl.popBackStack() } },
            onDisputeClick = remember(navCtrl) { { id -> navCtrl.navigate("admin/disputes/$id") } }
        )
    }
}
