/*
 * Connects the orders list screen to navigation, popping on back and pushing the detail route
 * built from the chosen order id.
 */
package com.m404.app

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.m404.app.ui.vendor.catalog.VendorCatalogOrdersScreen

internal class VendorCatalogOrdersRoute(
    private val navCtrl: NavHostController,
) {
    @Composable
    operator fun invoke(
        scope: AnimatedContentScope,
        it: NavBackStackEntry,
    ) {
        VendorCatalogOrdersScreen(
            onBack = { navCtrl.popBackStack() },
            onNavigateToOrderDetail = { orderId -> navCtrl.navigate("vendor/catalog/orders/$orderId") },
        )
    }
}
