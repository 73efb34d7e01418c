/*
 * Shows the pickup confirmation screen for one order, using the id from the route arguments. The
 * class implements the composable function type directly, so an instance can be passed wherever
 * such a lambda is expected.
 */
package com.m404.app

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

internal class PickupConfirmationComposable(
    val navCtrl: NavHostController
) : @Composable (AnimatedContentScope, NavBackStackEntry) -> Unit {
    @Composable
    override fun invoke(contentScope: AnimatedContentScope, backStackEntry: NavBackStackEntry) {
        // Nothing is shown when the route carries no "id" argument.
        val id = backStackEntry.arguments?.getString("id") ?: return@invoke
        // The id string is handed over unchanged as orderId.
        com.m404.app.ui.pickup.PickupConfirmationScreen(
            orderId = id,
            onBack = { navCtrl.popBackStack() }
        )
    }
}
