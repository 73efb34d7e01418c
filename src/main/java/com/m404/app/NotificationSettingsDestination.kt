/*
 * Hosts the notification settings screen, popping itself on back and pushing the muted list on
 * request.
 */
package com.m404.app

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.m404.app.ui.settings.NotificationSettingsScreen

class NotificationSettingsDestination(private val navCtrl: NavHostController) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        // Navigating pushes the muted route above this entry, so popping it there brings the user
        // back here.
        NotificationSettingsScreen(
            onNavigateBack = { navCtrl.popBackStack() },
            onNavigateToMuted = {
                navCtrl.navigate("settings/notifications/muted")
            }
        )
    }
}
