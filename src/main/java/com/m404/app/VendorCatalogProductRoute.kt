/*
 * Opens the product screen for the slug in the back-stack entry and routes its back, shop and cart
 * actions through the controller.
 */
package com.m404.app

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.m404.app.ui.vendor.catalog.VendorCatalogProductScreen

internal class VendorCatalogProductRoute(
    private val navCtrl: NavHostController,
) {
    @Composable
    operator fun invoke(
        scope: AnimatedContentScope,
        backStackEntry: NavBackStackEntry,
    ) {
        // No slug argument means an early return with nothing drawn.
        val slug = backStackEntry.arguments?.getString("slug") ?: return
        VendorCatalogProductScreen(
            slug = slug,
            onBack = { navCtrl.popBackStack() },
            onNavigateToShop = { shopSlug -> navCtrl.navigate("vendor/catalog/shops/$shopSlug") },
            onNavigateToCart = { navCtrl.navigate("vendor/catalog/cart") },
        )
    }
}
