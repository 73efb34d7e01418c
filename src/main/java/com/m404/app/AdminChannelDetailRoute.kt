/*
 * Shows the admin channel detail screen for the "id" argument of the back stack entry. Back pops
 * the stack, and edit navigates to that channel's edit route.
 */
package com.m404.app

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.m404.app.ui.admin.AdminChannelDetailScreen

/**
 * Has the shape of a composable destination's content lambda and keeps the controller that its
 * callbacks navigate with; the scope parameter goes unused.
 */
class AdminChannelDetailRoute(private val navCtrl: NavHostController) : @Composable (AnimatedContentScope, NavBackStackEntry) -> Unit {
    @Composable
    override fun invoke(scope: AnimatedContentScope, backStackEntry: NavBackStackEntry) {
        // Nothing is shown when the route carries no channel id
        backStackEntry.arguments?.getString("id")?.let { cid ->
            AdminChannelDetailScreen(cid, { navCtrl.popBackStack() }, { channelId -> navCtrl.navigate("admin/channels/$channelId/edit") })
        }
    }
}
