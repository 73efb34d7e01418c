/*
 * Displays the admin settings screen inside an animated navigation destination and wires its back
 * action to popping the top entry of the given NavHostController.
 */
package com.m404.app

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import com.m404.app.ui.admin.AdminSettingsScreen

class AdminSettingsRoute(private val navCtrl: NavHostController) {
    @Composable
    fun AnimatedContentScope.Content(entry: NavBackStackEntry) {
        AdminSettingsScreen(
            onBack = { navCtrl.popBackStack() }
        )
    }
}
