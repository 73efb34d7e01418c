/*
 * Shows one shop by the slug from the back-stack entry, with back popping and product taps pushing
 * that product's route.
 */
package com.m404.app

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.m404.app.ui.vendor.catalog.VendorCatalogShopScreen

internal class VendorCatalogShopRoute(
    private val navCtrl: NavHostController,
) {
    @Composable
    operator fun invoke(
        scope: AnimatedContentScope,
        backStackEntry: NavBackStackEntry,
    ) {
        val slug = backStackEntry.arguments?.getString("slug") ?: return
        VendorCatalogShopScreen(
            slug = slug,
            onBack = { navCtrl.popBackStack() },
            onNavigateToProduct = { productSlug -> navCtrl.navigate("vendor/catalog/product/$productSlug") },
        )
    }
}
