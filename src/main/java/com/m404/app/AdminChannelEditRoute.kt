/*
 * Shows the channel form in edit mode for the id taken from the back stack entry's arguments;
 * cancelling pops back, and saving returns to the channel list.
 */
package com.m404.app

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.m404.app.ui.admin.AdminChannelFormScreen

class AdminChannelEditRoute(
    private val navCtrl: NavHostController,
) {

    @Composable
    operator fun invoke(
        scope: AnimatedContentScope,
        backStackEntry: NavBackStackEntry,
    ) {
        // Nothing is shown when the route carries no channel id
        backStackEntry.arguments?.getString("id")?.let { id ->
            AdminChannelFormScreen(
                channelId = id,
                onBack = { navCtrl.popBackStack() },
                onSaved = {
                    navCtrl.navigate("admin/channels") {
                        // The inclusive pop clears the old list entry and the form above it before
                        // a fresh list is pushed, so Back does not reopen the form.
                        popUpTo("admin/channels") { inclusive = true }
                    }
                },
            )
        }
    }
}
