/*
 * Shows one message thread chosen by the id route argument, forwarding back, member-management and
 * gallery requests to the NavHostController as navigations.
 */
package com.m404.app

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import com.m404.app.ui.messaging.ThreadDetailScreen

class ThreadDetailRoute(
    private val navCtrl: NavHostController,
    private val activity: MainActivity
) {
    @Composable
    fun AnimatedContentScope.Content(entry: NavBackStackEntry) {
        // Without arguments or an id string the function returns early, so no thread screen is
        // composed.
        val threadId = entry.arguments?.getString("id") ?: return
        ThreadDetailScreen(
            threadId = threadId,
            onNavigateBack = { navCtrl.popBackStack() },
            onNavigateToManageMembers = { groupId -> navCtrl.navigate("groups/$groupId/settings") },
            onNavigateToGallery = { id -> navCtrl.navigate("thread/$id/gallery") },
        )
    }
}
