/*
 * Binds the checkout screen to navigation: back pops, and a placed order moves on to the payment
 * route for that order id.
 */
package com.m404.app

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.m404.app.ui.vendor.catalog.VendorCatalogCheckoutScreen

internal class VendorCatalogCheckoutRoute(
    private val navCtrl: NavHostController,
) {
    @Composable
    operator fun invoke(
        scope: AnimatedContentScope,
        it: NavBackStackEntry,
    ) {
        VendorCatalogCheckoutScreen(
            onBack = { navCtrl.popBackStack() },
            onOrderPlaced = { orderId ->
                navCtrl.navigate("vendor/catalog/checkout/payment/$orderId") {
                    // Removing checkout itself (inclusive) means back from payment skips the
                    // finished checkout form instead of returning to it.
                    popUpTo("vendor/catalog/checkout") { inclusive = true }
                }
            },
        )
    }
}
