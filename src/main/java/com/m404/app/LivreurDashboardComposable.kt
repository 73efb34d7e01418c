/*
 * Binds the livreur dashboard screen to navigation. Back pops the stack, picking a delivery pushes
 * its detail route, and the address-book action runs logoutLivreur with the controller.
 */
package com.m404.app

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class LivreurDashboardComposable(
    val navCtrl: NavHostController,
    val scope: CoroutineScope
) {
    @Composable
    operator fun invoke(contentScope: AnimatedContentScope, backStackEntry: NavBackStackEntry) {
        // Logging out runs as a coroutine in the supplied scope, one launch per tap.
        com.m404.app.ui.livreur.LivreurDashboardScreen(
            onBack = { navCtrl.popBackStack() },
            onOpenAddressBook = { scope.launch { logoutLivreur(navCtrl) } },
            onOpenDelivery = { id -> navCtrl.navigate("livreur/deliveries/$id") }
        )
    }
}
