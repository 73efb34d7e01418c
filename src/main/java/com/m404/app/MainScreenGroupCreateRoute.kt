/*
 * Hosts the group creation screen and, once a group exists, opens its message thread.
 */
package com.m404.app

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import com.m404.app.ui.groups.GroupCreateScreen

class MainScreenGroupCreateRoute(private val navCtrl: NavHostController) {
    @Composable fun Content(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        // For thread 7, onCreated pops back to the messages entry, keeping it, and then opens
        // thread/7, so back from the thread skips this form.
        GroupCreateScreen(
            onBack = remember(navCtrl) { { navCtrl.popBackStack(); Unit } },
            onCreated = remember(navCtrl) { { threadId ->
                navCtrl.navigate("thread/$threadId") { popUpTo("messages") }
            } },
        )
    }
}
