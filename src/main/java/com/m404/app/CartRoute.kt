/*
 * Binds the cart destination to CartScreen. Its back, checkout and explore callbacks become calls
 * on the NavHostController that the route receives.
 */
package com.m404.app

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.m404.app.ui.cart.CartScreen

internal class CartRoute(private val navCtrl: NavHostController) {

    /**
     * Explore pops back to home and keeps it, then opens products. launchSingleTop stops a second
     * products entry from stacking on top.
     */
    @Composable
    operator fun AnimatedContentScope.invoke(it: NavBackStackEntry) = CartScreen(
        onBack = { navCtrl.popBackStack() },
        onCheckout = { navCtrl.navigate("checkout") },
        onExplore = {
            navCtrl.navigate("products") { popUpTo("home") { inclusive = false }; launchSingleTop = true }
        },
    )
}
