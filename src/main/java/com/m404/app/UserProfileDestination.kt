/*
 * Builds a user profile screen from the arguments of its back stack entry, decoding the
 * URL-encoded text ones first.
 */
package com.m404.app

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.m404.app.ui.profile.UserProfileScreen
import java.net.URLDecoder

class UserProfileDestination(private val navCtrl: NavHostController) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, backStackEntry: NavBackStackEntry) {
        // Throws if the entry carries no arguments bundle.
        val args = backStackEntry.arguments!!
        // Missing ids fall back to empty strings.
        val userId = args.getString("userId", "")
        val username = args.getString("username", "")
        // Decodes percent-encoding, e.g. a%2Fb becomes a/b, then turns an empty result into null
        // so the screen gets no picture.
        val picture = args.getString("picture")?.let { URLDecoder.decode(it, "UTF-8") }?.takeIf { it.isNotEmpty() }
        // A missing flag reads as offline.
        val online = args.getBoolean("online", false)
        val lastSeen = args.getString("lastSeen")?.let { URLDecoder.decode(it, "UTF-8") }?.takeIf { it.isNotEmpty() }

        UserProfileScreen(
            userId = userId,
            username = username,
            profilePicture = picture,
            isOnline = online,
            lastSeen = lastSeen,
            onNavigateBack = { navCtrl.popBackStack() },
            onNavigateToConversation = {
                navCtrl.popBackStack()
            }
        )
    }
}
