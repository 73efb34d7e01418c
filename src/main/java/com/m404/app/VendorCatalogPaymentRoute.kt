/*
 * Shows payment for the orderId taken from the back-stack entry, then on completion opens that
 * order's detail route.
 */
package com.m404.app

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.m404.app.ui.vendor.catalog.VendorCatalogPaymentScreen

internal class VendorCatalogPaymentRoute(
    private val navCtrl: NavHostController,
) {
    @Composable
    operator fun invoke(
        scope: AnimatedContentScope,
        backStackEntry: NavBackStackEntry,
    ) {
        // A missing orderId returns early, leaving this destination blank.
        val orderId = backStackEntry.arguments?.getString("orderId") ?: return
        VendorCatalogPaymentScreen(
            orderId = orderId,
            onBack = { navCtrl.popBackStack() },
            onPaymentComplete = { id ->
                navCtrl.navigate("vendor/catalog/orders/$id") {
                    // Pops back to the vendor/catalog entry but keeps it, so catalog → cart →
                    // payment becomes catalog → order detail.
                    popUpTo("vendor/catalog") { inclusive = false }
                }
            },
        )
    }
}
