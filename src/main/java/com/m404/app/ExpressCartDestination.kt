/*
 * Wraps the express cart screen as a navigation destination, turning its back, checkout and browse
 * callbacks into calls on the shared NavHostController.
 */
package com.m404.app

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import com.m404.app.ui.express.ExpressCartScreen

internal class ExpressCartDestination(
    private val navCtrl: NavHostController,
) {
    @Composable
    operator fun invoke(
        scope: AnimatedContentScope,
        backStackEntry: NavBackStackEntry,
    ) {
        // Browse pops back to the existing express/products entry and keeps it (inclusive =
        // false), so the cart and anything above the product list are dropped rather than a new
        // list being pushed.
        ExpressCartScreen(
            onBack = { navCtrl.popBackStack() },
            onCheckout = { navCtrl.navigate("express/checkout") },
            onBrowse = { navCtrl.popBackStack("express/products", inclusive = false) },
        )
    }
}
