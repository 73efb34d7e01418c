/*
 * Shows the admin support list as an animated navigation destination, turning its callbacks into
 * NavHostController calls: back pops the stack and picking an item navigates away.
 */
package com.m404.app

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import com.m404.app.ui.admin.AdminSupportScreen

class AdminSupportRoute(private val navCtrl: NavHostController) {
    @Composable
    fun AnimatedContentScope.Content(entry: NavBackStackEntry) {
        AdminSupportScreen(
            onBack = { navCtrl.popBackStack() },
            onNavigateToTicket = { id -> navCtrl.navigate("admin/support/$id") }
        )
    }
}
