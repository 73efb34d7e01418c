/*
 * Shows the vendor catalog browse screen and turns its four callbacks into navigation. Back pops
 * the stack, while the product, shop and cart actions push routes under "vendor/catalog".
 */
package com.m404.app

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

internal class VendorCatalogBrowseComposable(
    val navCtrl: NavHostController
) {
    /**
     * Without operator, callers must write .invoke(...) explicitly.
     */
    @Composable
    fun invoke(contentScope: AnimatedContentScope, backStackEntry: NavBackStackEntry) {
        // Slugs are added to the path as given, so "red-mug" opens
        // "vendor/catalog/product/red-mug".
        com.m404.app.ui.vendor.catalog.VendorCatalogBrowseScreen(
            onBack = { navCtrl.popBackStack() },
            onOpenProduct = { slug -> navCtrl.navigate("vendor/catalog/product/$slug") },
            onOpenShop = { shopSlug -> navCtrl.navigate("vendor/catalog/shops/$shopSlug") },
            onOpenCart = { navCtrl.navigate("vendor/catalog/cart") }
        )
    }
}
