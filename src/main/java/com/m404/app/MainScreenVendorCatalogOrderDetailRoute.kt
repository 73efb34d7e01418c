/*
 * Opens the vendor catalog order detail for the id in the back-stack entry's arguments and links
 * each product to its catalog page.
 */
package com.m404.app

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import com.m404.app.ui.vendor.catalog.VendorCatalogOrderDetailScreen

class MainScreenVendorCatalogOrderDetailRoute(private val navCtrl: NavHostController) {
    @Composable fun Content(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        // With no arguments or no string id, Content returns early and draws nothing for this
        // entry. An id of 12 reaches the screen as orderId "12".
        val catOrderId = entry.arguments?.getString("id") ?: return
        VendorCatalogOrderDetailScreen(
            orderId = catOrderId,
            onBack = remember(navCtrl) { { navCtrl.popBackStack(); Unit } },
            onOpenProduct = remember(navCtrl) { { id -> navCtrl.navigate("vendor/catalog/product/$id") } },
        )
    }
}
