/*
 * Renders the grossiste dashboard and turns each of its callbacks into a route on the shared
 * NavHostController. Every callback is remembered with navCtrl as its key. The lambdas therefore
 * keep their identity across recompositions and are rebuilt only when a different controller is
 * passed in.
 */
package com.m404.app

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import com.m404.app.ui.grossiste.GrossisteDashboardScreen

class MainScreenGrossisteDashboardRoute(private val navCtrl: NavHostController) {
    @Composable fun Content(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        // An order id of 42 gives grossiste/orders/42, and a shop slug is appended the same way
        // after shops/. Back pops one entry and returns Unit.
        GrossisteDashboardScreen(
            onBack = remember(navCtrl) { { navCtrl.popBackStack(); Unit } },
            onOpenOrder = remember(navCtrl) { { id -> navCtrl.navigate("grossiste/orders/$id") } },
            onOpenVendorProducts = remember(navCtrl) { { navCtrl.navigate("grossiste/products") } },
            onOpenVendorAccounting = remember(navCtrl) { { navCtrl.navigate("vendor/accounting") } },
            onOpenOrders = remember(navCtrl) { { navCtrl.navigate("grossiste/orders") } },
            onOpenCreateShop = remember(navCtrl) { { navCtrl.navigate("grossiste/shop/create") } },
            onOpenVendorShopForm = remember(navCtrl) { { navCtrl.navigate("grossiste/shop/form") } },
            onOpenMyShop = remember(navCtrl) { { slug -> navCtrl.navigate("shops/$slug") } },
        )
    }
}
