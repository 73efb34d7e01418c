/*
 * Lists all orders for admins. It maps Back to popping the stack and a tapped order to its detail
 * route.
 */
package com.m404.app

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.m404.app.ui.admin.AdminOrdersScreen

class AdminOrdersDestination(private val navCtrl: NavHostController) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        // The order id is put into the route path, and the order-detail destination reads it back
        // as its "id" argument.
        AdminOrdersScreen(
            onBack = remember(navCtrl) { { navCtrl.popBackStack() } },
            onOrderClick = remember(navCtrl) { { id -> navCtrl.navigate("admin/orders/$id") } }
        )
    }
}
