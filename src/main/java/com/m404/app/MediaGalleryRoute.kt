/*
 * Shows the media gallery for the chat whose id comes from the back stack entry's arguments, with
 * back popping the navigation stack.
 */
package com.m404.app

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.m404.app.ui.messaging.MediaGalleryScreen

class MediaGalleryRoute(private val navCtrl: NavHostController) {

    @Composable
    fun Content(
        animatedScope: AnimatedContentScope,
        backStackEntry: NavBackStackEntry
    ) {
        val id = backStackEntry.arguments?.getString("id")
        // If the "id" argument is absent, nothing is drawn and the destination stays empty.
        if (id != null) {
            // Keyed on navCtrl, so the same lambda is reused across recompositions until the
            // controller changes.
            val onBack: () -> Unit = remember(navCtrl) { { navCtrl.popBackStack() } }
            MediaGalleryScreen(chatId = id, onBack = onBack)
        }
    }
}
