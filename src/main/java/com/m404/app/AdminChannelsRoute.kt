/*
 * Maps the channel list's actions to navigation: create, open and edit each push a route built
 * from a fixed path, and open and edit insert the channel id.
 */
package com.m404.app

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.m404.app.ui.admin.AdminChannelsScreen

class AdminChannelsRoute(
    private val navCtrl: NavHostController,
) {

    @Composable
    operator fun invoke(
        scope: AnimatedContentScope,
        it: NavBackStackEntry,
    ) {
        // For id 7, a click pushes admin/channels/7, and edit pushes admin/channels/7/edit.
        AdminChannelsScreen(
            onBack = { navCtrl.popBackStack() },
            onCreateNew = { navCtrl.navigate("admin/channels/create") },
            onChannelClick = { id -> navCtrl.navigate("admin/channels/$id") },
            onEditClick = { id -> navCtrl.navigate("admin/channels/$id/edit") },
        )
    }
}
