/*
 * Renders the admin user-detail screen for the user id taken from the back-stack entry's
 * arguments, with the back action wired to pop the stack.
 */
package com.m404.app

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.m404.app.ui.admin.AdminUserDetailScreen

internal class AdminUserDetailDestination(
    private val navCtrl: NavHostController
) : @Composable (AnimatedContentScope, NavBackStackEntry) -> Unit {

    @Composable
    override fun invoke(scope: AnimatedContentScope, backStackEntry: NavBackStackEntry) {
        // If the arguments bundle or its "id" string is missing, composition ends here and nothing
        // is shown for that entry.
        val userId = backStackEntry.arguments?.getString("id") ?: return
        val onBack: () -> Unit = remember(navCtrl) {
            { navCtrl.popBackStack() }
        }
        
        AdminUserDetailScreen(
            userId = userId,
            onBack = onBack
        )
    }
}
