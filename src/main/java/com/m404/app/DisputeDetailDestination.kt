/*
 * Shows one dispute, using the id from the route arguments, with back popping the stack.
 */
package com.m404.app

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.m404.app.ui.disputes.DisputeDetailScreen

class DisputeDetailDestination(private val navCtrl: NavHostController) {
    val content: @Composable AnimatedContentScope.(NavBackStackEntry) -> Unit = content@{ backStackEntry ->
        val id = backStackEntry.arguments?.getString("id") ?: return@content
        DisputeDetailScreen(
            disputeId = id,
            onBack = { navCtrl.popBackStack() }
        )
    }
}
