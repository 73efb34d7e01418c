/*
 * Hosts the express product list as a navigation destination, mapping its callbacks to routes on
 * the shared NavHostController: back pops, while cart and product clicks push new entries.
 */
package com.m404.app

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import com.m404.app.ui.express.ExpressProductsScreen

internal class ExpressProductsDestination(
    private val navCtrl: NavHostController,
) {
    @Composable
    operator fun invoke(
        scope: AnimatedContentScope,
        backStackEntry: NavBackStackEntry,
    ) {
        // Product clicks reuse the standard products/ route, appending the slug string as given,
        // which may already carry parameters.
        ExpressProductsScreen(
            onBack = { navCtrl.popBackStack() },
            onCartClick = { navCtrl.navigate("express/cart") },
            onProductClick = { slugWithParams -> navCtrl.navigate("products/$slugWithParams") },
            onSwitchToStandard = {
                navCtrl.navigate("products") {
                    // Removing express/products and everything above it before pushing products
                    // means back from the standard list skips the express list.
                    popUpTo("express/products") { inclusive = true }
                }
            },
        )
    }
}
