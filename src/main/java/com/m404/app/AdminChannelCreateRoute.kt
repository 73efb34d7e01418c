/*
 * Shows the channel form in create mode, with no channel id; cancelling pops back, and saving
 * returns to the channel list.
 */
package com.m404.app

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.m404.app.ui.admin.AdminChannelFormScreen

class AdminChannelCreateRoute(
    private val navCtrl: NavHostController,
) {

    @Composable
    operator fun invoke(
        scope: AnimatedContentScope,
        it: NavBackStackEntry,
    ) {
        AdminChannelFormScreen(
            channelId = null,
            onBack = { navCtrl.popBackStack() },
            onSaved = {
                navCtrl.navigate("admin/channels") {
                    // The inclusive pop drops the old list and the form above it, so the list is
                    // rebuilt fresh.
                    popUpTo("admin/channels") { inclusive = true }
                }
            },
        )
    }
}
