/*
 * Acts as the navigation destination for the messaging settings screen, handing it a back action
 * that pops the current entry off the shared controller's stack.
 */
package com.m404.app

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.m404.app.ui.settings.MessagingSettingsScreen

class MessagingSettingsDestination(private val navCtrl: NavHostController) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        MessagingSettingsScreen(
            onBack = { navCtrl.popBackStack() }
        )
    }
}
