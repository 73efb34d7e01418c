/*
 * Shows the admin server health screen as an animated navigation destination; its back callback
 * pops one entry from the back stack of the NavHostController passed in.
 */
package com.m404.app

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import com.m404.app.ui.admin.AdminServerHealthScreen

class AdminServerHealthRoute(private val navCtrl: NavHostController) {
    @Composable
    fun AnimatedContentScope.Content(entry: NavBackStackEntry) {
        AdminServerHealthScreen(
            onBack = { navCtrl.popBackStack() }
        )
    }
}
