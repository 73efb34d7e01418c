/*
 * Renders the admin logs screen as an animated navigation destination whose only action, back,
 * pops the current entry off the shared NavHostController's back stack.
 */
package com.m404.app

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import com.m404.app.ui.admin.AdminLogsScreen

class AdminLogsRoute(private val navCtrl: NavHostController) {
    @Composable
    fun AnimatedContentScope.Content(entry: NavBackStackEntry) {
        AdminLogsScreen(
            onBack = { navCtrl.popBackStack() }
        )
    }
}
