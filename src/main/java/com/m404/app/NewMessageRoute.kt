/*
 * Shows the new-message screen with an optional preselected user from the route arguments, and
 * opens the created thread on top of messages.
 */
package com.m404.app

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.m404.app.ui.messaging.NewMessageScreen

class NewMessageRoute(
    private val navCtrl: NavHostController,
) {

    @Composable
    operator fun invoke(
        scope: AnimatedContentScope,
        backStackEntry: NavBackStackEntry,
    ) {
        // This is null when the route has no userId argument, and it is passed to the screen
        // unchanged.
        val userId = backStackEntry.arguments?.getString("userId")
        NewMessageScreen(
            onBack = { navCtrl.popBackStack() },
            onConversationCreated = { threadId ->
                navCtrl.navigate("thread/$threadId") {
                    // The non-inclusive pop keeps messages but drops the entries above it, such as
                    // this screen, so Back from thread/42 returns to messages.
                    popUpTo("messages") { inclusive = false }
                }
            },
            preSelectedUserId = userId,
        )
    }
}
