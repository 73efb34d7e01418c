/*
 * Shows a single order to admins. It reads the order id from the navigation arguments and passes
 * it to the detail screen with a Back callback.
 */
package com.m404.app

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.m404.app.ui.admin.AdminOrderDetailScreen

class AdminOrderDetailDestination(private val navCtrl: NavHostController) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, backStackEntry: NavBackStackEntry) {
        // The screen is composed only when an "id" string argument is present. A missing argument
        // renders nothing.
        backStackEntry.arguments?.getString("id")?.let { id ->
            AdminOrderDetailScreen(
                orderId = id,
                onBack = remember(navCtrl) { { navCtrl.popBackStack() } }
            )
        }
    }
}
