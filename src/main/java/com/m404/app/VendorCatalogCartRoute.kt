/*
 * Wraps the cart screen as a navigation destination, turning its back, checkout and product
 * callbacks into a pop or a route push on the shared controller.
 */
package com.m404.app

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.m404.app.ui.vendor.catalog.VendorCatalogCartScreen

internal class VendorCatalogCartRoute(
    private val navCtrl: NavHostController,
) {
    @Composable
    operator fun invoke(
        scope: AnimatedContentScope,
        it: NavBackStackEntry,
    ) {
        VendorCatalogCartScreen(
            onBack = { navCtrl.popBackStack() },
            onNavigateToCheckout = { navCtrl.navigate("vendor/catalog/checkout") },
            onNavigateToProduct = { slug -> navCtrl.navigate("vendor/catalog/product/$slug") },
        )
    }
}
