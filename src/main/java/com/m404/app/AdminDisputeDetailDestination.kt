/*
 * Opens one dispute for admins. It takes the dispute id from the back-stack entry's arguments and
 * wires Back to pop the stack.
 */
package com.m404.app

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.m404.app.ui.admin.AdminDisputeDetailScreen

class AdminDisputeDetailDestination(private val navCtrl: NavHostController) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, backStackEntry: NavBackStackEntry) {
        // If the entry has no "id" string argument, nothing is composed, and the destination shows
        // an empty frame instead of failing.
        backStackEntry.arguments?.getString("id")?.let { id ->
            AdminDisputeDetailScreen(
                disputeId = id,
                onBack = remember(navCtrl) { { navCtrl.popBackStack() } }
            )
        }
    }
}
