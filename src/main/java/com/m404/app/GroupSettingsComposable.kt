/*
 * Shows settings for one conversation. The route's "id" argument selects the conversation.
 */
package com.m404.app

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.m404.app.ui.groups.GroupSettingsScreen

class GroupSettingsComposable(private val navCtrl: NavHostController) {
    @Composable
    fun Content(scope: AnimatedContentScope, backStackEntry: NavBackStackEntry) {
        // If the entry has no "id" argument, the method returns early and nothing is composed for
        // this route.
        val conversationId = backStackEntry.arguments?.getString("id") ?: return
        // onBack drops only this screen. Leaving the group pops back to the existing messages
        // entry, which stays on the stack because inclusive is false.
        GroupSettingsScreen(
            conversationId = conversationId,
            onBack = { navCtrl.popBackStack() },
            onLeft = { navCtrl.popBackStack("messages", inclusive = false) }
        )
    }
}
