/*
 * Shows the escrow list for admins. Tapping an entry opens an order, not an escrow-specific
 * screen, and Back pops the stack.
 */
package com.m404.app

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.m404.app.ui.admin.AdminEscrowsScreen

class AdminEscrowsDestination(private val navCtrl: NavHostController) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        // Uses the same "admin/orders/$id" route as the orders list, so both lists reach one
        // order-detail destination.
        AdminEscrowsScreen(
            onBack = remember(navCtrl) { { navCtrl.popBackStack() } },
            onOrderClick = remember(navCtrl) { { id -> navCtrl.navigate("admin/orders/$id") } }
        )
    }
}
